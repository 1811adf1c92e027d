/*
 * Defines a GraphQL mutation with no variables that asks the server to create a temporary
 * technical user and reads back its typename, username, optional password and app id.
 * composeRequestBody builds the request, and by default it includes the minified QUERY_DOCUMENT
 * and turns automatic persisted queries off. The JSON reply goes to parse, which runs
 * SimpleOperationResponseParser with Data.Mapper, and that mapper in turn reads the nested object
 * through Security_create_temporary_technical_user.Mapper. Data and the nested class hold final
 * fields, and their marshallers write the same fields back out by position in their
 * $responseFields arrays. Their toString and hashCode are computed on first use and cached.
 */
package de.tellavio;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseField.Condition;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.Utils;

import de.tellavio.type.CustomType;

import java.io.IOException;
import java.util.Collections;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CreateTemporaryUserMutation implements Mutation<CreateTemporaryUserMutation.Data, CreateTemporaryUserMutation.Data, Operation.Variables> {
    /**
     * Returned by operationId(); OperationRequestBodyComposer sends it as the persisted-query
     * identifier when composeRequestBody is called with autoPersistQueries set to true.
     */
    public static final String OPERATION_ID = "e101372a8d9f6d219bbc6fb22acc01d9d3ab371de1d218b12f4c823baa648d2e";

    /**
     * Minified once when the class loads. The mappers read only the fields listed in the
     * $responseFields arrays, so adding a field here also needs an entry there and matching lines
     * in the mapper and marshaller.
     */
    public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
            "mutation createTemporaryUser {\n"
                    + "  security_create_temporary_technical_user {\n"
                    + "    __typename\n"
                    + "    username\n"
                    + "    password\n"
                    + "    currentAppId\n"
                    + "  }\n"
                    + "}"
    );

    /**
     * One shared instance, whose name() reports the operation name written in QUERY_DOCUMENT.
     */
    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "createTemporaryUser";
        }
    };

    /**
     * The mutation takes no arguments, so every instance shares the library's empty variables
     * object.
     */
    private final Operation.Variables variables = Operation.EMPTY_VARIABLES;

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
    public Operation.Variables variables() {
        return variables;
    }

    @NotNull @Override
    public ResponseFieldMapper<Data> responseFieldMapper() {
        // Returns a new mapper on each call; it holds only a child mapper without state, so
        // creating one costs little.
        return new Data.Mapper();
    }

    @NotNull
    @Override
    public CreateTemporaryUserMutation.Data wrapData(@NotNull CreateTemporaryUserMutation.Data data) {
        // Data serves as both the raw and the wrapped result type, so no conversion is needed.
        return data;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Has nothing to set because there are no variables. Its constructor is package-private, so
     * outside code reaches it only through builder().
     */
    public static final class Builder {
        Builder() {
        }

        @NotNull
        public CreateTemporaryUserMutation build() {
            return new CreateTemporaryUserMutation();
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
        // Every parse overload ends here. The parser reads the JSON reply and builds Data through
        // responseFieldMapper(), using scalarTypeAdapters to decode the custom AppID scalar.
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
        // Same as the two-argument form, with ScalarTypeAdapters.DEFAULT in place of
        // caller-supplied adapters.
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
        // Passes autoPersistQueries=false and withQueryDocument=true, so the body carries the full
        // QUERY_DOCUMENT.
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    @NotNull
    @Override
    public ByteString composeRequestBody() {
        // Same defaults as the overload above, with ScalarTypeAdapters.DEFAULT.
        return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
    }

    @NotNull
    @Override
    public ByteString composeRequestBody(
            final boolean autoPersistQueries,
            final boolean withQueryDocument,
            @NotNull final ScalarTypeAdapters scalarTypeAdapters) {
        // Lets the caller pick persisted-query mode and whether QUERY_DOCUMENT goes into the body.
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    /**
     * Top-level response holding the single mutation result, which is null when the reply has no
     * object for that field.
     */
    public static class Data implements Operation.Data {
        /**
         * forObject with no arguments (null), marked optional (true), with no conditions. Both the
         * mapper and the marshaller address it as index 0.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("security_create_temporary_technical_user", "security_create_temporary_technical_user", null, true, Collections.<Condition>emptyList())
        };

        @Nullable final Security_create_temporary_technical_user security_create_temporary_technical_user;

        /**
         * Caches for toString and hashCode. They are transient so serialization skips them, and
         * volatile so other threads see a written value. A race only repeats the same computation,
         * because the field they derive from is final.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        /**
         * A separate flag is needed because 0 is a valid hash, so $hashCode alone cannot tell a
         * computed value from a missing one.
         */
        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable final Security_create_temporary_technical_user security_create_temporary_technical_user) {
            this.security_create_temporary_technical_user = security_create_temporary_technical_user;
        }

        @Nullable
        public Security_create_temporary_technical_user security_create_temporary_technical_user() {
            return this.security_create_temporary_technical_user;
        }

        @NotNull
        @Override
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(@NotNull ResponseWriter writer) {
                    // Writes null when the result is absent; otherwise it delegates to the nested
                    // marshaller, which writes the four inner fields.
                    writer.writeObject($responseFields[0], security_create_temporary_technical_user != null ? security_create_temporary_technical_user.marshaller() : null);
                }
            };
        }

        @NotNull
        @Override
        public String toString() {
            // Built once; later calls return the cached string. A null result prints as "null".
            if ($toString == null) {
                $toString = "Data{"
                        + "security_create_temporary_technical_user=" + security_create_temporary_technical_user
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
                // Null-safe comparison, so two Data objects that both lack a result are equal.
                return ((this.security_create_temporary_technical_user == null) ? (that.security_create_temporary_technical_user == null) : this.security_create_temporary_technical_user.equals(that.security_create_temporary_technical_user));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Computed on the first call. With a null result, h = 1 * 1000003 ^ 0 = 1000003;
            // otherwise h is 1000003 XOR the nested object's hash.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (security_create_temporary_technical_user == null) ? 0 : security_create_temporary_technical_user.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * One child mapper, reused for every map() call on this Mapper.
             */
            final Security_create_temporary_technical_user.Mapper security_create_temporary_technical_userFieldMapper = new Security_create_temporary_technical_user.Mapper();

            @Override
            public Data map(@NotNull ResponseReader reader) {
                // For a null field the reader returns null without calling the ObjectReader; Data
                // accepts that because the field is optional.
                final Security_create_temporary_technical_user security_create_temporary_technical_user = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<Security_create_temporary_technical_user>() {
                    @Override
                    public Security_create_temporary_technical_user read(@NotNull ResponseReader reader) {
                        return security_create_temporary_technical_userFieldMapper.map(reader);
                    }
                });
                return new Data(security_create_temporary_technical_user);
            }
        }
    }

    /**
     * Mutation result: the server typename, the username, an optional password and the app id,
     * held as an Object decoded from the AppID scalar.
     */
    public static class Security_create_temporary_technical_user {
        /**
         * Order matters because the marshaller and mapper use indexes 0 to 3, so inserting a field
         * shifts every later index. Only password is optional, and currentAppId goes through
         * CustomType.APPID.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<Condition>emptyList()),
                ResponseField.forString("username", "username", null, false, Collections.<Condition>emptyList()),
                ResponseField.forString("password", "password", null, true, Collections.<Condition>emptyList()),
                ResponseField.forCustomType("currentAppId", "currentAppId", null, false, CustomType.APPID, Collections.<Condition>emptyList())
        };

        @NotNull final String __typename;

        @NotNull final String username;

        @Nullable final String password;

        /**
         * Typed as Object because its runtime class is whatever the adapter registered for APPID
         * produces.
         */
        @NotNull final Object currentAppId;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Security_create_temporary_technical_user(@NotNull final String __typename, @NotNull final String username, @Nullable final String password, @NotNull final Object currentAppId) {
            // Throws NullPointerException with the given message if any required field is null;
            // password may stay null.
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.username = Utils.checkNotNull(username, "username == null");
            this.password = password;
            this.currentAppId = Utils.checkNotNull(currentAppId, "currentAppId == null");
        }

        @NotNull
        public String __typename() {
            return this.__typename;
        }

        @NotNull
        public String username() {
            return this.username;
        }

        @Nullable
        public String password() {
            return this.password;
        }

        @NotNull
        public Object currentAppId() {
            return this.currentAppId;
        }

        @NotNull
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(@NotNull ResponseWriter writer) {
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], username);
                    writer.writeString($responseFields[2], password);
                    // The cast is needed because writeCustom takes a CustomTypeField, which
                    // forCustomType created at index 3; the value is encoded through the APPID
                    // adapter.
                    writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], currentAppId);
                }
            };
        }

        @NotNull
        @Override
        public String toString() {
            // Built once and cached, listing all four fields including password.
            if ($toString == null) {
                $toString = "Security_create_temporary_technical_user{"
                        + "__typename=" + __typename + ", "
                        + "username=" + username + ", "
                        + "password=" + password + ", "
                        + "currentAppId=" + currentAppId
                        + "}";
            }
            return $toString;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof Security_create_temporary_technical_user) {
                Security_create_temporary_technical_user that = (Security_create_temporary_technical_user) o;
                // All four fields must match. Only password is compared null-safely, because the
                // constructor rejected null for the other three.
                return ((this.__typename.equals(that.__typename)) && (this.username.equals(that.username)) && ((this.password == null) ? (that.password == null) : this.password.equals(that.password)) && (this.currentAppId.equals(that.currentAppId)));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the four fields in declaration order by multiplying by 1000003 and then
            // applying XOR; a null password adds 0.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= username.hashCode();
                h *= 1000003;
                h ^= (password == null) ? 0 : password.hashCode();
                h *= 1000003;
                h ^= currentAppId.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Security_create_temporary_technical_user> {
            @Override
            public Security_create_temporary_technical_user map(@NotNull ResponseReader reader) {
                // Reads the fields in $responseFields order and passes them straight to the
                // constructor, which enforces the null rules.
                final String __typename = reader.readString($responseFields[0]);
                final String username = reader.readString($responseFields[1]);
                final String password = reader.readString($responseFields[2]);
                // Decoded by the APPID adapter in the ScalarTypeAdapters that was given to parse.
                final Object currentAppId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
                return new Security_create_temporary_technical_user(__typename, username, password, currentAppId);
            }
        }
    }
}
