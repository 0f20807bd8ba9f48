package com.melnevo.index.dashboard;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Lightweight base of dashboard descriptors holding name, owner and descriptor JSON.
 */
public abstract class DashboardDescriptorBase implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The string separating the owner and name. */
  public static final String QUALIFIED_NAME_SEPARATOR = "/";

  /** Dashboard name */
  @Nullable
  public String name;

  /** Dashboard owner */
  public String owner;

  /** The dashboard descriptor JSON. */
  public String descriptorJSON;

  /** Returns the qualified name of this dashboard. */
  public String getQualifiedName() {
    // Concatenation turns a null name into "null", so owner "admin" with no name gives
    // "admin/null"; with name "Overview" it gives "admin/Overview".
    return owner + QUALIFIED_NAME_SEPARATOR + name;
  }

}
