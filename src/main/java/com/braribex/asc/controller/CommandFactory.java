/*
 * Static builders for Command objects: each picks a command name and formats its parameter string,
 * so the text sent is "at+" followed by name and parameter. Every read builder ends its parameter
 * with "?". Writes join values with "=" or commas, and booleans become "1" or "0". Commands
 * without arguments get an empty parameter, so only the prefix and name are sent.
 */
package com.braribex.asc.controller;

public class CommandFactory {

    public static Command getCommandPw(String pw)
    {
       return new Command("pw", pw);
    }

    public static Command getCommandChPw(String pw)
    {
       return new Command("chpw", pw);
    }


    public static Command getCommandMax()
    {
       return new Command("max", "");
    }

    public static Command getCommandReadSpeedBypassMode()
    {
       return new Command("speedbp", "?");
    }


    public static Command getCommandWriteSpeedBypassMode(Boolean state, int threshold)
    {
       // The threshold comes before the flag: threshold 80 with state true gives "=80,1", sent as
       // "at+speedbp=80,1". A null state throws NullPointerException when it is unboxed.
       String param = "="+threshold+","+(state ? "1" : "0");
       return new Command("speedbp", param);
    }

    public static Command getCommandByPass(Boolean state)
    {
       // true gives "at+bypass1" and false gives "at+bypass0".
       String param = state ? "1" : "0";
       return new Command("bypass", param);
    }

    public static Command getCommandDisc()
    {
        return new Command("disc", "");
    }

    public static Command getCommandAlive()
    {
        return new Command("alive", "");
    }

    public static Command getCommandSet(int front, int rear) {
        // Masking keeps only the low 8 bits, so each value lands in 0..255: 300 becomes 44, -1
        // becomes 255, and front 10 with rear 20 gives "10,20".
        String param = (front & 0xff) + "," + (rear & 0xff);

        return new Command("set", param);
    }

    public static Command getCommandLoad(String path) {

        return new Command("load", path);
    }

    public static Command getCommandSave(String slot, int front, int rear) {

        // The slot goes unmasked, but both axis values are cut to 0..255 like in the set command.
        String param = slot + "," + (front & 0xff) + "," + (rear & 0xff);

        return new Command("save", param);
    }

    public static Command getCommandOptionRead(int option){

        // No separator sits between the option number and "?": option 3 gives "at+opt3?", while
        // the write form below gives "at+opt3=1".
        String param = option + "?";

        return new Command("opt", param);
    }

    public static Command getCommandOptionWrite(int option, boolean value){

        String param = option + "=" + (value ? 1 : 0);

        return new Command("opt", param);
    }

    public static Command getCommandCarProfileWrite(boolean value){

        String param = "" + (value ? 1 : 0);

        return new Command("carprofile", param);
    }

    public static Command getCommandShow(String profile){

        return new Command("show", profile);
    }

    public static Command getCommandCarProfileStatus(int option){

        String param = option + "?";

        return new Command("carprofile", param);
    }

    public static Command getCommandSmRead() {
        return new Command("sm", "?");
    }

    public static Command getCommandLevelWrite(int front, int rear) {
        // Unlike the set command, these values are not masked, so negative values and values above
        // 255 pass through as given: -5 and 300 give "-5,300".
        String param = front + "," + rear;

        return new Command("level", param);
    }

    public static Command getCommandLevelRead() {
        return new Command("level", "?");

    }

    public static Command getCommandSmWrite(String status, int front, int rear) {

        // The three fields are comma-joined in this order with no range check on front or rear.
        String param = status + "," + front + "," + rear;

        return new Command("sm", param);
    }

    public static Command getCommandVersion() {

        return new Command("version", "");

    }
}
