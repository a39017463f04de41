package com.cylara.utils;

// One shell command line run through sh -c; its standard output is kept for getOutput.
public final class ShellCommand
{
    private static final int MAX_OUTPUT = 256 * 1024;
    private String output = "";

    public int execute(String command)
    {
        String result = ProcessUtils.execForOutput(new String[]{"sh", "-c", command}, null, MAX_OUTPUT);
        output = result == null ? "" : result;
        return output.length();
    }

    public String getOutput()
    {
        return output;
    }
}
