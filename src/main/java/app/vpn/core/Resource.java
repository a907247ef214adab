/*
 * Immutable result wrapper pairing a Status (SUCCESS, ERROR or LOADING) with optional data and an
 * optional message; request callbacks receive it. Instances come from the static loading, success
 * and error methods, which forward to the single shared ResourceFactory. Only error sets a
 * message, and it rejects a null one. equals and hashCode compare all three fields, so results
 * with the same status, data and message are interchangeable in comparisons and hashed
 * collections.
 */
package app.vpn.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Resource<T> {
    /**
     * Single shared factory; the null argument only selects the public constructor.
     */
    public static final ResourceFactory factory = new ResourceFactory(null);

    // Static forms of the factory methods, as Kotlin callers write them (Resource.loading()).
    @NotNull
    public static <T> Resource<T> loading() {
        return factory.loading();
    }

    @NotNull
    public static <T> Resource<T> success(@Nullable T data) {
        return factory.success(data);
    }

    @NotNull
    public static <T> Resource<T> error(@NotNull String message) {
        return factory.error(message);
    }

    @NotNull
    private final Resource.Status status;
    @Nullable
    private final T data;
    @Nullable
    private final String message;

    /**
     * Only status is null-checked; data and message may both be null.
     */
    public Resource(@NotNull Resource.Status status, @Nullable T data, @Nullable String message) {
        Intrinsics.checkNotNullParameter(status, "status");
        this.status = status;
        this.data = data;
        this.message = message;
    }

    @Nullable
    public T getData() {
        return this.data;
    }

    @Nullable
    public String getMessage() {
        return this.message;
    }

    @NotNull
    public Resource.Status getStatus() {
        return this.status;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (!(other instanceof Resource)) return false;
        Resource o = (Resource) other;
        if (this.status != o.status) return false;
        // areEqual accepts nulls, so two null data values count as equal.
        if (!Intrinsics.areEqual(this.data, o.data)) return false;
        if (!Intrinsics.areEqual(this.message, o.message)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.status.hashCode();
        // A null field adds 0, consistent with equals treating two nulls as equal.
        result = result * 31 + (this.data != null ? this.data.hashCode() : 0);
        result = result * 31 + (this.message != null ? this.message.hashCode() : 0);
        return result;
    }

    @Override
    @NotNull
    public String toString() {
        return "Resource(status=" + this.status + ", data=" + this.data + ", message=" + this.message + ")";
    }

    public enum Status {
        SUCCESS,
        ERROR,
        LOADING;

        /**
         * Holds the three constants in declaration order.
         */
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(Resource.Status.values());
    }

    public static final class ResourceFactory {
        private ResourceFactory() {}
        /**
         * Ignores its argument and delegates to the private constructor; this is how factory is
         * created.
         */
        public ResourceFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Overloads stand in for the default arguments: loading() passes null data
        @NotNull
        public <T> Resource<T> loading() {
            return loading(null);
        }
        @NotNull
        public <T> Resource<T> loading(@Nullable T data) {
            // Loading may carry data but never a message.
            return new Resource<>(Status.LOADING, data, null);
        }

        @NotNull
        public <T> Resource<T> success(@Nullable T data) {
            return new Resource<>(Status.SUCCESS, data, null);
        }

        // error(message) passes null data
        @NotNull
        public <T> Resource<T> error(@NotNull String message) {
            return error(message, null);
        }
        @NotNull
        public <T> Resource<T> error(@NotNull String message, @Nullable T data) {
            // A null message throws here, so every ERROR resource made through the factory has a
            // non-null message.
            Intrinsics.checkNotNullParameter(message, "message");
            return new Resource<>(Status.ERROR, data, message);
        }
    }
}
