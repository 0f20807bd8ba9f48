/*
 * Job parameters read from JSON: scan directory, include/exclude patterns and minimum clone
 * length.
 */
package com.melnevo.index.audit.analysis.xclones;

public class ExternalXClonesParameter {

    public String path;

    public String include;

    public String exclude;

    public int minLength;

}
