/*
 * Exposes one SMTPModule, created when the class is initialized, through a static getter that
 * every caller shares.
 */
package com.solritra.smtp;

import com.solritra.common.BaseModule;

public class SMTPModule  extends BaseModule{
    private static SMTPModule instance = new SMTPModule();
    
    public static SMTPModule getInstance() {
        return instance;
    }
}
