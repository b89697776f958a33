package com.solritra.smpp;

import com.solritra.common.BaseModule;

/**
* Provides static access to common resources or services within the smpp project.
*/
public class SMPPModule extends BaseModule {
	/**
	 * Created eagerly at class load, so getInstance() never returns null and needs no locking.
	 */
	private static SMPPModule _instance = new SMPPModule();

	/**
	 * Fetches the one instance of this class.
	 * @return the class instance
	 */
	public static SMPPModule getInstance() {
		return SMPPModule._instance;
	}
}
