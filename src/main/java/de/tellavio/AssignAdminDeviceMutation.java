/*
 * Defines a GraphQL mutation that sends security_app_assign_admin with an app ID, device ID and
 * device secret, and reads back the returned adminDevice flag. Callers create an instance either
 * through the constructor or through Builder. The three values are bundled into Variables, whose
 * marshaller writes them into the request body produced by OperationRequestBodyComposer. A JSON
 * reply goes through SimpleOperationResponseParser into Data.Mapper, which hands the nested object
 * to Security_app_assign_admin.Mapper. Data and the nested type are immutable and compute their
 * string and hash forms lazily, once.
 */
package de.tellavio;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import de.tellavio.type.CustomType;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

public final class AssignAdminDeviceMutation implements Mutation<AssignAdminDeviceMutation.Data, AssignAdminDeviceMutation.Data, AssignAdminDeviceMutation.Variables> {
  /**
   * Fixed identifier returned by operationId(), used by the composer when persisted-query mode is
   * requested.
   */
  public static final String OPERATION_ID = "771b010a0012e898b85f3f29167d73d73c64881c80f5935d04b9f7038876ddb5";

  /**
   * Minified once at class load and shared by every instance; the selection asks for __typename
   * and adminDevice, the two fields Security_app_assign_admin reads.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
      "mutation AssignAdminDevice($appId: AppID!, $deviceId:String!, $deviceSecret:String!) {\n"
          + "  security_app_assign_admin(appId: $appId, deviceId: $deviceId, deviceSecret: $deviceSecret) {\n"
          + "    __typename\n"
          + "    adminDevice\n"
          + "  }\n"
          + "}");

  /**
   * Name returned by name(); it matches the operation name written in QUERY_DOCUMENT.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "AssignAdminDevice";
    }
  };

  private final AssignAdminDeviceMutation.Variables variables;

  /**
   * All three arguments are required: each check throws before Variables is built, so no instance
   * ever holds a null variable.
   */
  public AssignAdminDeviceMutation(Object appId, String deviceId,
      String deviceSecret) {
    Utils.checkNotNull(appId, "appId == null");
    Utils.checkNotNull(deviceId, "deviceId == null");
    Utils.checkNotNull(deviceSecret, "deviceSecret == null");
    variables = new AssignAdminDeviceMutation.Variables(appId, deviceId, deviceSecret);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  /**
   * Data is both the raw and the wrapped type, so it is returned unchanged.
   */
  @Override
  public AssignAdminDeviceMutation.Data wrapData(AssignAdminDeviceMutation.Data data) {
    return data;
  }

  @Override
  public AssignAdminDeviceMutation.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<AssignAdminDeviceMutation.Data> responseFieldMapper() {
    // A fresh mapper per call; its only field is the nested mapper.
    return new AssignAdminDeviceMutation.Data.Mapper();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<AssignAdminDeviceMutation.Data> parse(BufferedSource source,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<AssignAdminDeviceMutation.Data> parse(ByteString byteString,
      ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // Copies the bytes into an okio Buffer so the BufferedSource overload does the actual parsing.
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<AssignAdminDeviceMutation.Data> parse(BufferedSource source) throws IOException {
    // Delegates with ScalarTypeAdapters.DEFAULT in place of caller-supplied adapters.
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<AssignAdminDeviceMutation.Data> parse(ByteString byteString) throws IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(ScalarTypeAdapters scalarTypeAdapters) {
    // The fixed arguments mean this overload always includes the full document and never requests
    // persisted-query mode.
    return OperationRequestBodyComposer.compose(
        this,
        false,
        true,
        scalarTypeAdapters
    );
  }

  @Override
  public ByteString composeRequestBody() {
    return composeRequestBody(ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(boolean autoPersistQueries,
      boolean withQueryDocument, ScalarTypeAdapters scalarTypeAdapters) {
    // Lets the caller choose both flags; for example, (false, true) gives the same body as the
    // single-argument overload.
    return OperationRequestBodyComposer.compose(
        this,
        autoPersistQueries,
        withQueryDocument,
        scalarTypeAdapters
    );
  }

  /**
   * Setters accept anything, null included; build() repeats the constructor's null checks, so a
   * missing value fails at build time rather than at send time.
   */
  public static final class Builder {
    private Object appId;

    private String deviceId;

    private String deviceSecret;

    Builder() {
    }

    public Builder appId(Object appId) {
      this.appId = appId;
      return this;
    }

    public Builder deviceId(String deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    public Builder deviceSecret(String deviceSecret) {
      this.deviceSecret = deviceSecret;
      return this;
    }

    public AssignAdminDeviceMutation build() {
      Utils.checkNotNull(appId, "appId == null");
      Utils.checkNotNull(deviceId, "deviceId == null");
      Utils.checkNotNull(deviceSecret, "deviceSecret == null");
      return new AssignAdminDeviceMutation(appId, deviceId, deviceSecret);
    }
  }

  public static final class Variables extends Operation.Variables {
    private final Object appId;

    private final String deviceId;

    private final String deviceSecret;

    /**
     * Insertion-ordered, so valueMap() lists appId, deviceId, deviceSecret in that order;
     * transient keeps it out of Java serialization.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(Object appId, String deviceId, String deviceSecret) {
      this.appId = appId;
      this.deviceId = deviceId;
      this.deviceSecret = deviceSecret;
      this.valueMap.put("appId", appId);
      this.valueMap.put("deviceId", deviceId);
      this.valueMap.put("deviceSecret", deviceSecret);
    }

    public Object appId() {
      return appId;
    }

    public String deviceId() {
      return deviceId;
    }

    public String deviceSecret() {
      return deviceSecret;
    }

    @Override
    public Map<String, Object> valueMap() {
      // A read-only view over the live map, not a copy.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          // appId is written through the custom scalar adapter for APPID, which is why it is held
          // as Object rather than String.
          writer.writeCustom("appId", CustomType.APPID, appId);
          writer.writeString("deviceId", deviceId);
          writer.writeString("deviceSecret", deviceSecret);
        }
      };
    }
  }

  public static class Security_app_assign_admin {
    /**
     * Order matters, because marshaller() and Mapper address these fields by index 0 and 1.
     * __typename is marked non-optional and adminDevice optional, so adminDevice may be null.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forBoolean("adminDevice", "adminDevice", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final Boolean adminDevice;

    /**
     * Lazily filled cache; volatile so a value computed on one thread is visible to others, and a
     * race only recomputes the same string.
     */
    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Security_app_assign_admin(String __typename, Boolean adminDevice) {
      // A null __typename is rejected here, which lets equals and hashCode dereference it
      // directly; adminDevice is stored as given, null included.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.adminDevice = adminDevice;
    }

    public String __typename() {
      return this.__typename;
    }

    public Boolean adminDevice() {
      return this.adminDevice;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeBoolean($responseFields[1], adminDevice);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Security_app_assign_admin{"
          + "__typename=" + __typename + ", "
          + "adminDevice=" + adminDevice
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Security_app_assign_admin) {
        Security_app_assign_admin that = (Security_app_assign_admin) o;
        return this.__typename.equals(that.__typename)
         && ((this.adminDevice == null) ? (that.adminDevice == null) : this.adminDevice.equals(that.adminDevice));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // The separate flag marks the cache because 0 is a valid hash. For example, with adminDevice
      // null, h = ((1 * 1000003) ^ typenameHash) * 1000003 ^ 0, and int overflow simply wraps.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= (adminDevice == null) ? 0 : adminDevice.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Security_app_assign_admin> {
      @Override
      public Security_app_assign_admin map(ResponseReader reader) {
        // Read in the same order as $responseFields; a null __typename from the reader makes the
        // constructor throw.
        final String __typename = reader.readString($responseFields[0]);
        final Boolean adminDevice = reader.readBoolean($responseFields[1]);
        return new Security_app_assign_admin(__typename, adminDevice);
      }
    }
  }

  public static class Data implements Operation.Data {
    /**
     * The single field passes its three arguments as references to the request variables rather
     * than inline literals; the true flag marks the object as optional.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("security_app_assign_admin", "security_app_assign_admin", new UnmodifiableMapBuilder<String, Object>(3)
        .put("appId", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "appId")
        .build())
        .put("deviceId", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "deviceId")
        .build())
        .put("deviceSecret", new UnmodifiableMapBuilder<String, Object>(2)
          .put("kind", "Variable")
          .put("variableName", "deviceSecret")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    final Security_app_assign_admin security_app_assign_admin;

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    public Data(Security_app_assign_admin security_app_assign_admin) {
      // Null is allowed because the field is optional; toString, equals, hashCode and marshaller()
      // each handle it.
      this.security_app_assign_admin = security_app_assign_admin;
    }

    public Security_app_assign_admin security_app_assign_admin() {
      return this.security_app_assign_admin;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // Writes null for an absent nested object instead of calling marshaller() on null.
          writer.writeObject($responseFields[0], security_app_assign_admin != null ? security_app_assign_admin.marshaller() : null);
        }
      };
    }

    @Override
    public String toString() {
      if ($toString == null) {
        $toString = "Data{"
          + "security_app_assign_admin=" + security_app_assign_admin
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof Data) {
        Data that = (Data) o;
        return (this.security_app_assign_admin == null) ? (that.security_app_assign_admin == null) : this.security_app_assign_admin.equals(that.security_app_assign_admin);
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= (security_app_assign_admin == null) ? 0 : security_app_assign_admin.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      /**
       * Created once per Data.Mapper and reused for every nested read it performs.
       */
      final Security_app_assign_admin.Mapper security_app_assign_adminFieldMapper = new Security_app_assign_admin.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The nested reader is scoped to the field's object, so the nested mapper reads __typename
        // and adminDevice from there.
        final Security_app_assign_admin security_app_assign_admin = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<Security_app_assign_admin>() {
          @Override
          public Security_app_assign_admin read(ResponseReader reader) {
            return security_app_assign_adminFieldMapper.map(reader);
          }
        });
        return new Data(security_app_assign_admin);
      }
    }
  }
}
