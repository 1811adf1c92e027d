/*
 * Defines the GraphQL query whoami, which asks for the current user's __typename and currentAppId,
 * as an Apollo Query with no variables. The minified document, operation id and name are fixed
 * constants handed to Apollo through the Query methods. composeRequestBody turns them into a
 * request body, and parse hands the response to SimpleOperationResponseParser, which reads it
 * through Data.Mapper and the nested User_whoami.Mapper. Data holds the optional user_whoami
 * object, while User_whoami holds two required strings and rejects null ones in its constructor.
 * Both result classes are immutable, cache toString and hashCode after first use, and write
 * themselves back through marshaller in the order of their $responseFields.
 */
package de.tellavio;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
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

import java.io.IOException;
import java.util.Collections;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WhoamiQuery implements Query<WhoamiQuery.Data, WhoamiQuery.Data, Operation.Variables> {
    /**
     * Returned by operationId(). When a body is composed with autoPersistQueries, the composer can
     * identify the operation by this id.
     */
    public static final String OPERATION_ID = "2d013fa5665ed6a31737633587b451ae3231f10f1ee4447176789b8aea43d5a1";

    /**
     * Minified once when the class loads, so every instance shares one string. The selection lists
     * __typename before currentAppId, the same order as User_whoami.$responseFields.
     */
    public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
            "query whoami {\n"
                    + "  user_whoami {\n"
                    + "    __typename\n"
                    + "    currentAppId\n"
                    + "  }\n"
                    + "}"
    );

    public static final OperationName OPERATION_NAME = new OperationName() {
        @Override
        public String name() {
            return "whoami";
        }
    };

    /**
     * The query takes no arguments, so every instance shares Apollo's empty variables object.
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

    /**
     * Returns a new mapper on each call. That mapper already holds the nested User_whoami mapper,
     * so one Data.Mapper reads the whole result tree.
     */
    @NotNull @Override
    public ResponseFieldMapper<Data> responseFieldMapper() {
        return new Data.Mapper();
    }

    /**
     * Data is also the result type here, so the data passes through unchanged.
     */
    @NotNull
    @Override
    public WhoamiQuery.Data wrapData(@NotNull WhoamiQuery.Data data) {
        return data;
    }

    /**
     * The Builder has nothing to set. Its constructor is package-private, so code outside the
     * package obtains one through builder().
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        Builder() {
        }

        @NotNull
        public WhoamiQuery build() {
            return new WhoamiQuery();
        }
    }

    @NotNull
    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    /**
     * The other three parse overloads all end here: the ByteString ones go through an okio Buffer,
     * and the ones without adapters pass ScalarTypeAdapters.DEFAULT.
     */
    @NotNull
    @Override
    public Response<Data> parse(@NotNull final BufferedSource source, @NotNull final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
    }

    @NotNull
    @Override
    public Response<Data> parse(@NotNull final ByteString byteString, @NotNull final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
        // Copies the bytes into a fresh Buffer so that the BufferedSource overload can read them.
        return parse(new Buffer().write(byteString), scalarTypeAdapters);
    }

    @NotNull
    @Override
    public Response<Data> parse(@NotNull final BufferedSource source) throws IOException {
        return parse(source, ScalarTypeAdapters.DEFAULT);
    }

    @NotNull
    @Override
    public Response<Data> parse(@NotNull final ByteString byteString) throws IOException {
        return parse(byteString, ScalarTypeAdapters.DEFAULT);
    }

    /**
     * Default body: autoPersistQueries false and withQueryDocument true, so the full query
     * document is included. The no-argument form below composes with the same flags and DEFAULT
     * adapters.
     */
    @NotNull
    @Override
    public ByteString composeRequestBody(@NotNull final ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
    }

    @NotNull
    @Override
    public ByteString composeRequestBody() {
        return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
    }

    /**
     * Passes both flags straight to the composer, so the caller decides whether the body carries
     * the document, the persisted-query data, or both.
     */
    @NotNull
    @Override
    public ByteString composeRequestBody(
            final boolean autoPersistQueries,
            final boolean withQueryDocument,
            @NotNull final ScalarTypeAdapters scalarTypeAdapters) {
        return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
    }

    /**
     * Root of the result. Its single field is declared optional (fourth argument true), so
     * user_whoami may be null.
     */
    public static class Data implements Operation.Data {
        /**
         * Index 0 is used by both the marshaller and the mapper, so entries must stay in step with
         * them.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forObject("user_whoami", "user_whoami", null, true, Collections.<Condition>emptyList())
        };

        @Nullable final User_whoami user_whoami;

        /**
         * $toString, $hashCode and $hashCodeMemoized cache results. Because user_whoami is final,
         * a cached value never goes stale.
         */
        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        public Data(@Nullable final User_whoami user_whoami) {
            this.user_whoami = user_whoami;
        }

        @Nullable
        public User_whoami user_whoami() {
            return this.user_whoami;
        }

        @NotNull
        @Override
        public ResponseFieldMarshaller marshaller() {
            // Writes a null object when user_whoami is null and otherwise delegates to the nested
            // marshaller, so the written shape mirrors the one the mapper reads.
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(@NotNull ResponseWriter writer) {
                    writer.writeObject($responseFields[0], user_whoami != null ? user_whoami.marshaller() : null);
                }
            };
        }

        @NotNull
        @Override
        public String toString() {
            // Built on first call. Two threads may both build it, but they produce the same text,
            // and volatile makes the stored string visible to other threads.
            if ($toString == null) {
                $toString = "Data{"
                        + "user_whoami=" + user_whoami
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
                // A null-safe comparison: two Data objects without user_whoami are equal.
                return ((this.user_whoami == null) ? (that.user_whoami == null) : this.user_whoami.equals(that.user_whoami));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Worked example with user_whoami null: h = 1 × 1000003 = 1000003, then 1000003 ^ 0 =
            // 1000003. The flag, rather than a zero check, marks the cache as filled, so a genuine
            // hash of 0 is not recomputed on every call.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= (user_whoami == null) ? 0 : user_whoami.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<Data> {
            /**
             * Created once per Data.Mapper and reused for every read of the nested object.
             */
            final User_whoami.Mapper user_whoamiFieldMapper = new User_whoami.Mapper();

            @Override
            public Data map(@NotNull ResponseReader reader) {
                // The anonymous ObjectReader only forwards to the nested mapper; the user_whoami
                // object is read with the same field description the marshaller writes.
                final User_whoami user_whoami = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<User_whoami>() {
                    @Override
                    public User_whoami read(@NotNull ResponseReader reader) {
                        return user_whoamiFieldMapper.map(reader);
                    }
                });
                return new Data(user_whoami);
            }
        }
    }

    public static class User_whoami {
        /**
         * Both fields are required (fourth argument false). Index 0 is __typename and index 1 is
         * currentAppId, the order in which the mapper reads and the marshaller writes them.
         */
        static final ResponseField[] $responseFields = {
                ResponseField.forString("__typename", "__typename", null, false, Collections.<Condition>emptyList()),
                ResponseField.forString("currentAppId", "currentAppId", null, false, Collections.<Condition>emptyList())
        };

        @NotNull final String __typename;

        @NotNull final String currentAppId;

        private transient volatile String $toString;

        private transient volatile int $hashCode;

        private transient volatile boolean $hashCodeMemoized;

        /**
         * checkNotNull rejects a missing value with the given message, so a response lacking
         * either string fails here instead of producing a half-filled object.
         */
        public User_whoami(@NotNull final String __typename, @NotNull final String currentAppId) {
            this.__typename = Utils.checkNotNull(__typename, "__typename == null");
            this.currentAppId = Utils.checkNotNull(currentAppId, "currentAppId == null");
        }

        @NotNull
        public String __typename() {
            return this.__typename;
        }

        @NotNull
        public String currentAppId() {
            return this.currentAppId;
        }

        @NotNull
        public ResponseFieldMarshaller marshaller() {
            return new ResponseFieldMarshaller() {
                @Override
                public void marshal(@NotNull ResponseWriter writer) {
                    // Written in the same order as $responseFields and the query document's
                    // selection.
                    writer.writeString($responseFields[0], __typename);
                    writer.writeString($responseFields[1], currentAppId);
                }
            };
        }

        @NotNull
        @Override
        public String toString() {
            if ($toString == null) {
                $toString = "User_whoami{"
                        + "__typename=" + __typename + ", "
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
            if (o instanceof User_whoami) {
                User_whoami that = (User_whoami) o;
                // Needs no null checks: the constructor guarantees that both strings are non-null.
                return ((this.__typename.equals(that.__typename)) && (this.currentAppId.equals(that.currentAppId)));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // h starts at 1000003, is XORed with the hash of __typename, multiplied by 1000003
            // again (wrapping on int overflow) and XORed with the hash of currentAppId. Both
            // values and their order therefore affect the result.
            if (!$hashCodeMemoized) {
                int h = 1;
                h *= 1000003;
                h ^= __typename.hashCode();
                h *= 1000003;
                h ^= currentAppId.hashCode();
                $hashCode = h;
                $hashCodeMemoized = true;
            }
            return $hashCode;
        }

        public static final class Mapper implements ResponseFieldMapper<User_whoami> {
            @Override
            public User_whoami map(@NotNull ResponseReader reader) {
                // If readString yields null here, the constructor throws rather than building an
                // incomplete object.
                final String __typename = reader.readString($responseFields[0]);
                final String currentAppId = reader.readString($responseFields[1]);
                return new User_whoami(__typename, currentAppId);
            }
        }
    }
}
