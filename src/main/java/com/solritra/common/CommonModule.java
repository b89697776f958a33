/*
 * Creates one shared CommonModule when the class loads and hands it out through getInstance. It
 * adds a dump info provider, null until set, to the hooks inherited from BaseModule.
 */
package com.solritra.common;

import com.solritra.common.dump.DumpInfoProvider;

public class CommonModule extends BaseModule {
    static private CommonModule instance = new CommonModule();
    static public CommonModule getInstance() {
        return instance;
    }

    private DumpInfoProvider dumpInfoProvider = null;

    public DumpInfoProvider getDumpInfoProvider() {
        return dumpInfoProvider;
    }

    public void setDumpInfoProvider(DumpInfoProvider dumpInfoProvider) {
        this.dumpInfoProvider = dumpInfoProvider;
    }
}
