/*
 * Stands in for the platform around the modules under test: it answers parameter lookups from the
 * params map, records escalated errors in a list, reports fixed node and VM ids, and acts as a
 * silent component logger. install registers one logger per component name and fills the settings
 * only on the first call, using the CNV logger as the marker that this was done. Later calls only
 * rebind the error callback and dump provider and clear the recorded errors.
 */
package com.solritra;

import com.solritra.common.CommonModule;
import com.solritra.common.ParameterCallback;
import com.solritra.common.dump.DumpInfoProvider;
import com.solritra.common.logging.CRMError;
import com.solritra.common.logging.CRMErrorCallback;
import com.solritra.common.logging.ComponentLogger;
import com.solritra.common.logging.ComponentLoggerRegistry;
import com.solritra.common.logging.LoggingModule;
import com.solritra.smpp.SMPPModule;
import com.solritra.smtp.SMTPModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for the tests: settings, quiet loggers, an error callback that records, and dump
 * info.
 */
public class TestHost implements ParameterCallback, CRMErrorCallback, DumpInfoProvider, ComponentLogger {
    /**
     * The shared instance has an empty component name; the loggers made by install are separate
     * instances that only carry a component name.
     */
    public static final TestHost HOST = new TestHost("");
    public final Map<String, Object> params = new ConcurrentHashMap<>();
    public final List<CRMError> escalated = new CopyOnWriteArrayList<>();
    private final String component;

    private TestHost(String component) {
        this.component = component;
    }

    /** Installs the host once and returns it; escalated errors are cleared on each call. */
    public static synchronized TestHost install() {
        // CNV is among the names registered below, so finding it means the loggers and parameters
        // were already installed.
        if (ComponentLoggerRegistry.getComponentLogger("CNV") == null) {
            for (String c : new String[] {"CN", "CNV", "MRV", "MRVV", "MS", "MSD", "MSDV", "MSDVV", "RT",
                    "SMPP", "SMPPV", "SR", "SRVV", "SS", "SSV", "SSVV"})
                ComponentLoggerRegistry.addComponentLogger(new TestHost(c));
            // getSysParamValue looks up only its category argument and ignores name, so each key
            // here is what a module passes as category.
            HOST.params.put("CN.IntervalToRecheckSocketForErrors", 60);
            HOST.params.put("MS.SmtpReadTimeOutSeconds", 10);
            HOST.params.put("MS.CheckTimeOutPeriod", 60);
            HOST.params.put("MS.MaxFetchConnection", 2);
            HOST.params.put("MSD.SmtpRetryReadTimeOutSeconds", 10);
            HOST.params.put("MSD.MessagesPerConnection", 100);
            HOST.params.put("MSD.MaximumConnectionsPerDomain", 2);
            HOST.params.put("MSD.ConnectionCacheSize", 2);
            HOST.params.put("MSD.WarningMaxDomainFailures", 1000);
            HOST.params.put("MSD.DomainDisableMinutes", 5);
            HOST.params.put("MSD.DomainDisableMaxMinutes", 60);
            HOST.params.put("MSD.DomainDisableFailures", 3);
            HOST.params.put("SS.SmppMaxUnackedRequestQueue", 10);
            HOST.params.put("SS.SmppResponseTimeOutSeconds", 5000L);
            HOST.params.put("SS.SmppEnableSendSync", Boolean.FALSE);
            HOST.installModules();
        }
        // Done on every call, after the first-time setup, so the error callback and dump provider
        // point at HOST at the start of each test.
        LoggingModule.getInstance().setCRMErrorCallback(HOST);
        CommonModule.getInstance().setDumpInfoProvider(HOST);
        HOST.escalated.clear();
        return HOST;
    }

    /** Hands the settings to the modules of the packages that are built. */
    private void installModules() {
        CommonModule.getInstance().setParameterCallback(this);
        SMTPModule.getInstance().setParameterCallback(this);
        SMPPModule.getInstance().setParameterCallback(this);
    }

    public boolean escalated(int type) {
        // True when any recorded error has the given type; the list is a CopyOnWriteArrayList, so
        // streaming it while another thread escalates does not throw.
        return escalated.stream().anyMatch(e -> e.getType() == type);
    }

    public Object getSysParamValue(String category, String name) { return params.get(category); }
    public Object getParameterLock(String name) { return this; }
    public void registerImmutableCached(String name) { }

    public String getErrorName(int errorType) { return "ERR-" + errorType; }
    public void addContext(CRMError error) { }
    public void escalateError(CRMError error) { escalated.add(error); }

    public int getNodeId() { return 1; }
    public int getVMId() { return 2; }
    public String getHostName(int nodeId, long... deplIds) { return "host" + nodeId; }
    public String getComponentName(int nodeId, int vmId, long... deplIds) { return "vm" + vmId; }

    public String getComponent() { return component; }
    public String getPrettyName() { return component; }
    public void setEnabled(boolean set) { }
    /**
     * Always false, so callers that check isEnabled first, as SmtpSender's log does, print
     * nothing; the println methods discard their input anyway.
     */
    public boolean isEnabled() { return false; }
    public void println(String s) { }
    public void println(Throwable t) { }
    public void printException(Throwable t, String s) { }
    public void println(String debuginfo, Object[] debug) { }
    public void printStackTrace(String errorMessage) { }
}
