/*
 * Bean for an engine. It holds its id, two MAC forms, model and version, connection settings
 * (host, port, base topic) and optional username and password behind a hasAuth flag. Getters and
 * setters follow bean naming so Jackson can map them. The only exception is hasAuth, which is
 * annotated by hand.
 */
package br.com.ixdato.devtrack.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Saved with Jackson for offline mode, and Serializable so that a Project parcel can carry its
 * engines.
 */
public class Engine implements Serializable {

    private String url;
    /**
     * Boxed, so an engine can have no id (null); the port and hasAuth primitives default to 0 and
     * false.
     */
    private Long id;
    private String macAddress;
    private String simpleMac;
    private String model;
    private String version;
    private String host;
    private int port;
    private String baseTopic;
    private boolean hasAuth;
    private String username;
    private String password;

    /**
     * Jackson needs this no-arg constructor by default to build an Engine before calling the
     * setters.
     */
    public Engine() {
    }

    /* Getters and Setters */

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSimpleMac() {
        return simpleMac;
    }

    public void setSimpleMac(String simpleMac) {
        this.simpleMac = simpleMac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getBaseTopic() {
        return baseTopic;
    }

    public void setBaseTopic(String baseTopic) {
        this.baseTopic = baseTopic;
    }

    // Not a bean getter, so it is named for Jackson.
    @JsonProperty("hasAuth")
    public boolean hasAuth() {
        return hasAuth;
    }

    /**
     * Jackson maps setHasAuth to the property "hasAuth", the same name the annotated getter
     * writes, so saved values load back.
     */
    public void setHasAuth(boolean hasAuth) {
        this.hasAuth = hasAuth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
