/*
 * Maps the GraphQL custom scalars AppID, Date and ID to the Java class names used by Apollo; AppID
 * and Date map to Object, and ID maps to String.
 */
package de.tellavio.type;

import com.apollographql.apollo.api.ScalarType;

public enum CustomType implements ScalarType {
  APPID {
    @Override
    public String typeName() {
      return "AppID";
    }

    @Override
    public String className() {
      return "java.lang.Object";
    }
  },
  DATE {
    @Override
    public String typeName() {
      return "Date";
    }

    @Override
    public String className() {
      return "java.lang.Object";
    }
  },
  ID {
    @Override
    public String typeName() {
      return "ID";
    }

    @Override
    public String className() {
      return "java.lang.String";
    }
  }
}
