/*
 * Wraps the raw bytes returned for a Command and reads them as text in Constants.ENCODING. A reply
 * starting with "OK" carries a parameter after that prefix, and a reply starting with "ERROR"
 * carries a code after "ERROR-". interpretError turns codes 1 to 4 into fixed messages tagged with
 * the command text. Sender builds these objects through the package-private constructor.
 */
package com.braribex.asc.controller;

import java.io.UnsupportedEncodingException;

public class Response {

    private static final String ERROR = "ERROR";

    private static final String OK = "OK";

    private Command command;
    private byte[] sequence;

    Response(Command command, byte[] sequence)
    {
        this.command = command;
        this.sequence = sequence;
    }

    private String toCharSequence()
    {
        try {
                return new String(sequence, Constants.ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Boolean isOK()
    {
        if(toCharSequence().startsWith(OK))
            return true;
        else
            return false;
    }

    public Boolean isError()
    {
        if(toCharSequence().startsWith(ERROR))
            return true;
        else
            return false;
    }

    public String getParameter()
    {
        String result = null;
        if(isOK())
            result = toCharSequence().substring(OK.length());
        return result;
    }

    public String getErrorCode()
    {
        String result = null;
        if(isError())
            result = toCharSequence().replace("ERROR-", "");
        return result;
    }

    public String interpretError()
    {
        String result = null;
        if(isError()) {
            // Trimming drops the line ending before parsing. A code that is not a number, such as
            // the unchanged "ERROR", makes parseInt throw NumberFormatException. Codes outside 1
            // to 4 match no case and leave the result null.
            Integer errorCode = Integer.parseInt(getErrorCode().trim());
            switch (errorCode) {
                case 1:
                    result = "Syntax Error" + " [Command: " + this.command + "]";
                    break;
                case 2:
                    result = "Profildaten fehlerhaft (Profil nicht angenommen)" + " [Command: " + this.command + "]";
                    break;
                case 3:
                    result = "Show Mode nicht moeglich" + " [Command: " + this.command + "]";
                    break;
                case 4:
                    result = "Falsches PW pder PW aenderung fehlgeschlagen" + " [Command: " + this.command + "]";
                    break;
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return toCharSequence();
    }
}
