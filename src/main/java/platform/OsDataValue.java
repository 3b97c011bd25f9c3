/*
 * Immutable value object that holds an OS release string, an OS code name and a rooted flag, and
 * exposes them through the OsData accessors with value-based equality and hashing.
 */
package platform;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public final class OsDataValue extends StaticSessionData.OsData {
  public final String osRelease;
  public final String osCodeName;
  public final boolean rooted;

  public OsDataValue(String osRelease, String osCodeName, boolean rooted) {
    // Null strings are rejected here, naming the field, so equals, hashCode and toString can use
    // both strings without null checks.
    if (osRelease == null) {
      throw new NullPointerException("Null osRelease");
    }
    this.osRelease = osRelease;
    if (osCodeName == null) {
      throw new NullPointerException("Null osCodeName");
    }
    this.osCodeName = osCodeName;
    this.rooted = rooted;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparison goes through the OsData accessors, so any OsData implementation with equal
    // release, code name and rooted flag counts as equal.
    if (o instanceof StaticSessionData.OsData) {
      StaticSessionData.OsData that = (StaticSessionData.OsData) o;
      boolean result = osRelease.equals(that.osRelease()) && this.osCodeName.equals(that.osCodeName()) && this.rooted == that.isRooted();
      return result;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing in its hash; 1231 and 1237
    // match Boolean.hashCode for true and false.
    h *= 1000003;
    h ^= osRelease.hashCode();
    h *= 1000003;
    h ^= osCodeName.hashCode();
    h *= 1000003;
    h ^= rooted ? 1231 : 1237;
    return h;
  }

  @Override
  public boolean isRooted() {
    return rooted;
  }

  @Override
  public String osCodeName() {
    return osCodeName;
  }

  @Override
  public String osRelease() {
    return osRelease;
  }

  @Override
  public String toString() {
    return "OsData{"
        + "osRelease=" + osRelease + ", "
        + "osCodeName=" + osCodeName + ", "
        + "isRooted=" + rooted
        + "}";
  }
}
