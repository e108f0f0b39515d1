/*
 * Mutable record of one item's configuration result: a fixed id, MAC address and order id, plus a
 * log text and a success flag that are updated later.
 */
package br.com.ixdato.devtrack.models;

public class BulkConfigResult {

    private String id;
    private String macAddress;
    private String log;
    private Boolean isSuccessful;
    private Long configOrderId;

    public BulkConfigResult(String id, String macAddress, Long configOrderId) {
        this.id = id;
        this.macAddress = macAddress;
        // Starts with an empty log and a false flag, so getLog and getSuccessful return non-null
        // values until a setter is given null.
        log = "";
        isSuccessful = false;
        this.configOrderId = configOrderId;
    }

    public String getId() {
        return id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Boolean getSuccessful() {
        return isSuccessful;
    }

    public void setSuccessful(Boolean successful) {
        isSuccessful = successful;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public Long getConfigOrderId() {
        return configOrderId;
    }
}
