package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play services' Wearable DataMap (Play services and a watch are not available here):
 * a map of booleans, longs, doubles and strings that really serialises to bytes and back
 * (key, type tag, value for each entry). A missing key reads as false, 0 or null.
 */
public class DataMap {
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  public void putLong(String key, long value) {
    mValues.put(key, value);
  }

  public void putDouble(String key, double value) {
    mValues.put(key, value);
  }

  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  /**
   * The real DataMap returns the default when the stored value has another type; these getters
   * cast and throw ClassCastException, e.g. getBoolean on a key put with putLong.
   */
  public boolean getBoolean(String key) {
    return (Boolean) mValues.getOrDefault(key, false);
  }

  public long getLong(String key) {
    return (Long) mValues.getOrDefault(key, 0L);
  }

  public double getDouble(String key) {
    return (Double) mValues.getOrDefault(key, 0.0);
  }

  public String getString(String key) {
    return (String) mValues.get(key);
  }

  /**
   * These bytes follow this stub's own layout, which only fromByteArray here reads, not the real
   * DataMap's encoding.
   */
  public byte[] toByteArray() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeInt(mValues.size());
      for (Map.Entry<String, Object> entry : mValues.entrySet()) {
        out.writeUTF(entry.getKey());
        Object value = entry.getValue();
        if (value instanceof Boolean) {
          out.writeByte('Z');
          out.writeBoolean((Boolean) value);
        } else if (value instanceof Long) {
          out.writeByte('J');
          out.writeLong((Long) value);
        } else if (value instanceof Double) {
          out.writeByte('D');
          out.writeDouble((Double) value);
        } else if (value instanceof String) {
          out.writeByte('S');
          out.writeUTF((String) value);
        } else {
          out.writeByte('N');
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  public static DataMap fromByteArray(byte[] bytes) {
    DataMap dataMap = new DataMap();
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      for (int i = in.readInt(); i > 0; i--) {
        String key = in.readUTF();
        byte type = in.readByte();
        switch (type) {
          case 'Z': dataMap.mValues.put(key, in.readBoolean()); break;
          case 'J': dataMap.mValues.put(key, in.readLong()); break;
          case 'D': dataMap.mValues.put(key, in.readDouble()); break;
          case 'S': dataMap.mValues.put(key, in.readUTF()); break;
          case 'N': dataMap.mValues.put(key, null); break;
          default: throw new IllegalArgumentException("Unknown DataMap type " + type);
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Not a DataMap", e);
    }
    return dataMap;
  }
}
