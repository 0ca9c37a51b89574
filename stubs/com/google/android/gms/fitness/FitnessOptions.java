package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Fit's FitnessOptions (not served; the service is gone): the sign-in
 * extension whose implied scopes are the read scopes of the added data types.
 */
public class FitnessOptions implements GoogleSignInOptionsExtension {
  public static final int ACCESS_READ = 0;

  private final List<Scope> mImpliedScopes;

  private FitnessOptions(List<Scope> impliedScopes) {
    mImpliedScopes = impliedScopes;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public int getExtensionType() {
    return FITNESS;
  }

  @Override
  public Bundle toBundle() {
    return new Bundle();
  }

  @Override
  public List<Scope> getImpliedScopes() {
    return new ArrayList<>(mImpliedScopes);
  }

  public static class Builder {
    private final Set<Scope> mScopes = new LinkedHashSet<>();

    /** Read is the only access there is. */
    public Builder addDataType(DataType type, int access) {
      if (type == DataType.TYPE_HEART_RATE_BPM) {
        mScopes.add(Fitness.SCOPE_BODY_READ);
      } else if (type == DataType.TYPE_SLEEP_SEGMENT) {
        mScopes.add(Fitness.SCOPE_SLEEP_READ);
      } else {
        mScopes.add(Fitness.SCOPE_ACTIVITY_READ);
      }
      return this;
    }

    public FitnessOptions build() {
      return new FitnessOptions(new ArrayList<>(mScopes));
    }
  }
}
