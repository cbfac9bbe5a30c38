package com.braribex.asc.controller;

public class Constants {
    /**
     * Commands are encoded and replies decoded with this charset.
     */
    public static final String ENCODING = "US-ASCII";
    public static final String RETURN_SEQUENCE = "\r\n";
    public static final Integer PORT = 25000;

    /**
     * The module's address; the system property asc.module.address points it elsewhere.
     */
    public static final String IP_ADDRESS = System.getProperty("asc.module.address", "192.168.123.1");
}
