/*
 * Holds a command name and its parameter and renders them as "at+" plus name plus parameter, e.g.
 * "set" with "10,20" gives "at+set10,20", encoded in Constants.ENCODING; toByteArray returns null
 * if that encoding is unsupported.
 */
package com.braribex.asc.controller;

import java.io.UnsupportedEncodingException;

public class Command {
    private String command;
    private String parameter;

    public Command(String command, String parameter)
    {
        this.command = command;
        this.parameter = parameter;

    }

    public String toCharSequence()
    {
        return "at+" + command + parameter;
    }

    public byte[] toByteArray()
    {
        try {
            return toCharSequence().getBytes(Constants.ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString()
    {
        return toCharSequence();
    }
}
