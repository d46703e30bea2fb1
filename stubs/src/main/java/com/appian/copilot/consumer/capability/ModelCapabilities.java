// Stand-in for the platform type: the capabilities a caller needs of a model (see README.md).
package com.appian.copilot.consumer.capability;

public final class ModelCapabilities {
  /** The input tokens the model must take. */
  final int maxInputContextWindow;
  /** Whether the model must be a gated one. */
  final boolean gated;

  private ModelCapabilities(int maxInputContextWindow, boolean gated) {
    this.maxInputContextWindow = maxInputContextWindow;
    this.gated = gated;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private int maxInputContextWindow;
    private boolean gated;

    public Builder maxInputContextWindow(int maxInputContextWindow) {
      this.maxInputContextWindow = maxInputContextWindow;
      return this;
    }

    public Builder isGated(boolean gated) {
      this.gated = gated;
      return this;
    }

    public ModelCapabilities build() {
      return new ModelCapabilities(maxInputContextWindow, gated);
    }
  }
}
