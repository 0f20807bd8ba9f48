package org.solmerio.engine.index.run.progress;

import java.io.Serializable;
import java.util.Objects;

/**
 * Analysis metadata for a single branch.
 */
public class AnalysisState implements Serializable {

  /**
   * Instances are persisted in serialized form by the branch analysis state index, so this must
   * stay fixed while the field layout is compatible.
   */
  private static final long serialVersionUID = 1;

  private Long timestamp;

  private EAnalysisState state;

  /**
   * Create a new {@linkplain AnalysisState} with the provided parameters.
   */
  public AnalysisState(Long timestamp, EAnalysisState state) {
    this.timestamp = timestamp;
    this.state = state;
  }

  /**
   * Return the current {@link #state}.
   */
  public EAnalysisState getState() {
    return state;
  }

  /**
   * Return the current {@link #timestamp}.
   */
  public Long getTimestamp() {
    return timestamp;
  }

  /**
   * Serialize the state to a string.
   */
  @Override
  public String toString() {
    // Produces, for example, "LIVE_ANALYSIS 1000".
    return state.name() + " " + getTimestamp();
  }

  /**
   * Compare two analysis states to each other.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnalysisState that = (AnalysisState) o;
    // Both fields must match. A null timestamp equals only another null timestamp.
    return Objects.equals(timestamp, that.timestamp) && state == that.state;
  }

  /**
   * Calculates the {@link #hashCode()} for the current object.
   */
  @Override
  public int hashCode() {
    return Objects.hash(timestamp, state);
  }
}
