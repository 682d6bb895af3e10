// Stand-in for the IFDSIM simulator's client API (not served): the class-level IFDSIM instance.
package com.melnerio.ifdsim.api;

/**
 * Static access to one IFDSIM instance shared by the class.
 */
public final class Ifdsim {

    private static final IfdsimInstance INSTANCE = new IfdsimInstance();

    /** An IFDSIM version. */
    public static class Version {
        public final int major;
        public final int minor;

        public Version(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        @Override
        public String toString() {
            return major + "." + minor;
        }
    }

    private Ifdsim() {
    }

    static IfdsimInstance instance() {
        return INSTANCE;
    }

    public static long connect(int instanceNo) throws ConnectFailedException {
        return INSTANCE.connect(instanceNo);
    }

    public static void disconnect() {
        INSTANCE.disconnect();
    }

    public static void disconnectAndStopProcess() {
        INSTANCE.disconnectAndStopProcess();
    }

    public static long startProcessAndConnect(String args) throws ConnectFailedException {
        return INSTANCE.startProcessAndConnect(args);
    }

    public static void stopProcess(long pid) {
        INSTANCE.stopProcess(pid);
    }

    public static int getInstanceCount() {
        return INSTANCE.getInstanceCount();
    }

    public static long getInstanceProcessId(int id) {
        return INSTANCE.getInstanceProcessId(id);
    }

    public static String getInstanceVersionInfo(int id) {
        return INSTANCE.getInstanceVersionInfo(id);
    }

    public static String getInstanceModuleInfo(int id) {
        return INSTANCE.getInstanceModuleInfo(id);
    }

    public static void setSendCancelParams(boolean cancel, int timeout) {
        INSTANCE.setSendCancelParams(cancel, timeout);
    }

    public static int createCard(int port, String terminal, int id, String name, int count) {
        return INSTANCE.createCard(port, terminal, id, name, count);
    }

    public static int createCard(int port, String terminal, String address, String name) {
        return INSTANCE.createCard(port, terminal, address, name);
    }

    public static void deleteCard(int index) {
        INSTANCE.deleteCard(index);
    }

    public static Version getVersion() {
        return INSTANCE.getVersion();
    }

    public static Card getPCSCVirtualCard(int index) {
        return INSTANCE.getPCSCVirtualCard(index);
    }

    public static Iso7816Card get7816VirtualCard(int index) {
        return INSTANCE.get7816VirtualCard(index);
    }

    public static Iso14443Card get14443VirtualCard(int index) {
        return INSTANCE.get14443VirtualCard(index);
    }

    public static UsbCard getUsbVirtualCard(int index) {
        return INSTANCE.getUsbVirtualCard(index);
    }

    public static SocketCard getSocketVirtualCard(int index) {
        return INSTANCE.getSocketVirtualCard(index);
    }

    public static NetworkCard getNetworkVirtualCard(int index) {
        return INSTANCE.getNetworkVirtualCard(index);
    }

    public static SwpCard getSwpVirtualCard(int index) {
        return INSTANCE.getSwpVirtualCard(index);
    }

    public static OsciCard getOsciVirtualCard(int index) {
        return INSTANCE.getOsciVirtualCard(index);
    }

    public static SpiCard getSpiVirtualCard(int index) {
        return INSTANCE.getSpiVirtualCard(index);
    }
}
