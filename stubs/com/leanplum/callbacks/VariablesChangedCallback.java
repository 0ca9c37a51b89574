package com.leanplum.callbacks;

/** Stand-in for Leanplum's variables callback (a marketing service not available here). */
public interface VariablesChangedCallback {
  void variablesChanged();
}
