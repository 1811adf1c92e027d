/*
 * Defines a GraphQL query that takes one required AppID value and fetches the project
 * specification for that app: its typename, name, group id and optional portal app name. The appId
 * passed to the constructor or builder is checked for null and stored in a Variables object. That
 * object exposes appId as a read-only map and writes it into the request body through the APPID
 * custom type. Replies pass from parse through SimpleOperationResponseParser, Data.Mapper and
 * ProjectSpec_projectSpecification.Mapper into value objects with final fields. Their marshallers
 * write those fields back by index, and their toString and hashCode are cached after first use.
 */
package de.tellavio;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseField.Condition;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CurrentProjectSpecificationQuery implements Query<CurrentProjectSpecificationQuery.Data, CurrentProjectSpecificationQuery.Data, CurrentProjectSpecificationQuery.Variables> {
    /**
     * Returned by operationId(); OperationRequestBodyComposer sends it as the persisted-query
     * identifier when composeRequestBody is called with autoPersistQueries set to true.
     */
    public static final String OPERATION_ID = "6840ef9acb9a9b9b754d586b7a945d86c9b8c7aa80472a48fde88d930f06d3bc";

    /**
     * $appId is declared non-null (AppID!), matching the null checks on the constructor and the
     * builder. The selected fields must stay in step with
     * ProjectSpec_projectSpecification.$responseFields and its mapper.
     */
    public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
            "query currentProjectSpecification($appId:AppID!) {\n"
                    + "  projectSpec_projectSpecification(appId: $appId) {\n"
                    + "    __typename\n"
                    + "    name\n"
                    + "    groupId\n"
                    + "    portalAppName\n"
                    + "  }\n"
                    + "}"
    );

    /**
     * One shared instance, whose name() reports the operation name written in QUERY_DOCUMENT.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "currentProjectSpecification";
        }
    };

    /**
     * Set once in the constructor and never replaced. The same object backs variables(),
     * valueMap() and the request marshaller.
     */
    private final CurrentProjectSpecificationQuery.Variables variables;

    public CurrentProjectSpecificationQuery(@NotNull final Object appId) {
        // Throws NullPointerException with this message when appId is null, before Variables is
        // built.
        Utils.checkNotNull(appId, "appId == null");
        this.variables = new CurrentProjectSpecificationQuery.Variables(appId);
    }

    @NotNull
    @Override
    public String operationId() {
        return OPERATION_ID;
    }

    @NotNull @Override
    public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    @NotNull @Override
    public CurrentProjectSpecificationQuery.Variables variables() {
        return variables;
    }

    @NotNull @Override
    public ResponseFieldMapper<Data> responseFieldMapper() {
        // Returns a new mapper on each call; it holds only a child mapper without state.
        return new Data.Mapper();
    }

    @NotNull
    @Override
    public CurrentProjectSpecificationQuery.Data wrapData(@NotNull CurrentProjectSpecificationQuery.Data data) {
        // Data serves as both the raw and the wrapped result type, so no conversion is needed.
        return data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Stays null until appId() is called, and build() rejects it while it is still null.
         */
        private Object appId;

        Builder() {
        }

        /**
         * Returns this so calls can chain; a null value is not rejected until build().
         */
        public Builder appId(@NotNull Object appId) {
            this.appId = appId;
            return this;
        }

        @NotNull
        public CurrentProjectSpecificationQuery build() {
            // Repeats the constructor's check, so a builder without appId fails at build() with
            // the same message.
            Utils.checkNotNull(appId, "appId == null");
            return new CurrentProjectSpecificationQuery(appId);
        }
    }

    @NotNull
    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    @NotNull
    @Override
    public Response<Data> parse(@NotNull final BufferedSource source, @NotNull final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Every parse overload ends here. No field in this reply is a custom scalar, but the
        // adapters are still passed on to the parser.
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    @NotNull
    @Override
    public Response<Data> parse(@NotNull final ByteString byteString, @NotNull final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Wraps the bytes in a new okio Buffer so the ByteString form reuses the BufferedSource
        // path.
        return parse(new Buffer().write(byteString), scalarTypeAdapters);
    }

    @NotNull
    @Override
    public Response<Data> parse(@NotNull final BufferedSource source) throws IOException {
        // Same as the two-argument form, using ScalarTypeAdapters.DEFAULT.
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    @NotNull
    @Override
    public Response<Data> parse(@NotNull final ByteString byteString) throws IOException {
        return parse(byteString, ScalarTypeAdapters.DEFAULT);
    }

    @NotNull
    @Override
    public ByteString composeRequestBody(@NotNull final ScalarTypeAdapters scalarTypeAdapters) {
        // Passes autoPersistQueries=false and withQueryDocument=true; scalarTypeAdapters also
        // encodes the appId variable.
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    @NotNull
    @Override
    public ByteString composeRequestBody() {
        // Same defaults, using ScalarTypeAdapters.DEFAULT; appId is then encoded by whatever that
        // set provides for APPID.
        return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
    }

    @NotNull
    @Override
    public ByteString composeRequestBody(
            final boolean autoPersistQueries,
            final boolean withQueryDocument,
            @NotNull final ScalarTypeAdapters scalarTypeAdapters) {
        // Lets the caller pick persisted-query mode and whether QUERY_DOCUMENT is included.
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    /**
     * Top-level response holding the single specification object, or null when the reply has none.
     */
    public static class Data implements Operation.Data {
        /**
         * The field has one argument that refers to a variable. The map {appId: {kind: Variable,
         * variableName: appId}} makes the argument resolve to the appId held in this query's
         * Variables. The field is optional (true) and has no conditions.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("projectSpec_projectSpecification", "projectSpec_projectSpecification", new UnmodifiableMapBuilder<String, Object>(1)
                        .put("appId", new UnmodifiableMapBuilder<String, Object>(2)
                                .put("kind", "Variable")
                                .put("variableName", "appId")
                                .build())
                        .build(), true, Collections.<Condition>emptyList())
        };

        @Nullable final ProjectSpec_projectSpecification projectSpec_projectSpecification;

        /**
         * Caches for toString and hashCode. They are transient and volatile, and a race only
         * repeats the same computation over the final field.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        /**
         * A separate flag is needed because 0 is a valid hash value.
         */
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable final ProjectSpec_projectSpecification projectSpec_projectSpecification) {
            this.projectSpec_projectSpecification = projectSpec_projectSpecification;
        }

        @Nullable
        public ProjectSpec_projectSpecification projectSpec_projectSpecification() {
            return this.projectSpec_projectSpecification;
        }

        @NotNull
        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(@NotNull ResponseWriter writer) {
                    // Writes null when no specification is present; otherwise it delegates to the
                    // nested marshaller.
                    writer.writeObject($responseFields[0], projectSpec_projectSpecification != null ? projectSpec_projectSpecification.marshaller() : null);
                }
            };
        }

        @NotNull
        @Override
        public String toString() {
            if ($toString == null) {
                // Built once; a null specification prints as "null".
                $toString = "Data{"
                        + "projectSpec_projectSpecification=" + projectSpec_projectSpecification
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
                // Null-safe comparison, so two Data objects that both lack a specification are
                // equal.
                return ((this.projectSpec_projectSpecification == null) ? (that.projectSpec_projectSpecification == null) : this.projectSpec_projectSpecification.equals(that.projectSpec_projectSpecification));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Computed on first call. For a null specification, h = 1 * 1000003 ^ 0 = 1000003.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (projectSpec_projectSpecification == null) ? 0 : projectSpec_projectSpecification.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * One child mapper, reused for every map() call.
             */
            final ProjectSpec_projectSpecification.Mapper projectSpec_projectSpecificationFieldMapper = new ProjectSpec_projectSpecification.Mapper();

            @Override
            public Data map(@NotNull ResponseReader reader) {
                // For a null field the reader returns null without calling the ObjectReader, which
                // Data accepts.
                final ProjectSpec_projectSpecification projectSpec_projectSpecification = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<ProjectSpec_projectSpecification>() {
                    @Override
                    public ProjectSpec_projectSpecification read(@NotNull ResponseReader reader) {
                        return projectSpec_projectSpecificationFieldMapper.map(reader);
                    }
                });
                return new Data(projectSpec_projectSpecification);
            }
        }
    }

    /**
     * Specification returned for the requested app: three required strings and an optional
     * portalAppName.
     */
    public static class ProjectSpec_projectSpecification {
        /**
         * Indexes 0 to 3 are used by both the mapper and the marshaller, so order matters. Only
         * portalAppName is marked optional (true).
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<Condition>emptyList()),
                ResponseField.forString("name", "name", null, false, Collections.<Condition>emptyList()),
                ResponseField.forString("groupId", "groupId", null, false, Collections.<Condition>emptyList()),
                ResponseField.forString("portalAppName", "portalAppName", null, true, Collections.<Condition>emptyList())
        };

        @NotNull final String __typename;

        @NotNull final String name;

        @NotNull final String groupId;

        @Nullable final String portalAppName;

        /**
         * Caches for toString and hashCode, with a flag because 0 is a valid hash.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public ProjectSpec_projectSpecification(@NotNull final String __typename, @NotNull final String name, @NotNull final String groupId, @Nullable final String portalAppName) {
            // Throws NullPointerException with the given message for a null __typename, name or
            // groupId; portalAppName may stay null.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.name = Utils.checkNotNull(name, "name == null");
            this.groupId = Utils.checkNotNull(groupId, "groupId == null");
            this.portalAppName = portalAppName;
        }

        @NotNull
        public String __typename() {
            return this.__typename;
        }

        @NotNull
        public String name() {
            return this.name;
        }

        @NotNull
        public String groupId() {
            return this.groupId;
        }

        @Nullable
        public String portalAppName() {
            return this.portalAppName;
        }

        @NotNull
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(@NotNull ResponseWriter writer) {
                    // Writes the four strings in $responseFields order; a null portalAppName is
                    // written as null.
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], name);
                    writer.writeString($responseFields[2], groupId);
                    writer.writeString($responseFields[3], portalAppName);
                }
            };
        }

        @NotNull
        @Override
        public String toString() {
            if ($toString == null) {
                // Built once and cached, listing all four fields.
                $toString = "ProjectSpec_projectSpecification{"
                        + "__typename=" + __typename + ", "
                        + "name=" + name + ", "
                        + "groupId=" + groupId + ", "
                        + "portalAppName=" + portalAppName
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof ProjectSpec_projectSpecification) {
                ProjectSpec_projectSpecification that = (ProjectSpec_projectSpecification) o;
                // All four must match. Only portalAppName is compared null-safely, because the
                // constructor rejected null for the others.
                return ((this.__typename.equals(that.__typename)) && (this.name.equals(that.name)) && (this.groupId.equals(that.groupId)) && ((this.portalAppName == null) ? (that.portalAppName == null) : this.portalAppName.equals(that.portalAppName)));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the four fields in declaration order by multiplying by 1000003 and then
            // applying XOR; a null portalAppName adds 0.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= name.hashCode();
                h *= 1000003;
                h ^= groupId.hashCode();
                h *= 1000003;
                h ^= (portalAppName == null) ? 0 : portalAppName.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<ProjectSpec_projectSpecification> {
            @Override
            public ProjectSpec_projectSpecification map(@NotNull ResponseReader reader) {
                // Reads in $responseFields order and hands the values to the constructor, which
                // enforces the null rules.
                final String __typename = reader.readString($responseFields[0]);
                final String name = reader.readString($responseFields[1]);
                final String groupId = reader.readString($responseFields[2]);
                final String portalAppName = reader.readString($responseFields[3]);
                return new ProjectSpec_projectSpecification(__typename, name, groupId, portalAppName);
            }
        }
    }

    /**
     * Holds the single appId argument twice: as a field for the accessor and marshaller, and in a
     * map for valueMap().
     */
    public static final class Variables extends Operation.Variables {
        /**
         * Filled once in the constructor and never changed afterward, so the map and the field
         * always agree.
         */
        private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

        private final Object appId;

        /**
         * Package-private; the enclosing query creates it only after checking appId for null.
         */
        Variables(@NotNull Object appId) {
            this.appId = appId;
            this.valueMap.put("appId", appId);
        }

        @NotNull
        public Object appId() {
            return appId;
        }

        @NotNull
        @Override
        public Map<String, Object> valueMap() {
            // Read-only view over the same map, so callers cannot add, replace or remove
            // variables.
            return Collections.unmodifiableMap(valueMap);
        }

        @NotNull
        @Override
        public InputFieldMarshaller marshaller() {
            return new InputFieldMarshaller() {
                @Override
                public void marshal(@NotNull InputFieldWriter writer) throws IOException {
                    // Encodes appId through the adapter for CustomType.APPID in the
                    // ScalarTypeAdapters that was given to composeRequestBody.
                    writer.writeCustom("appId", CustomType.APPID, appId);
                }
            };
        }
    }
}
