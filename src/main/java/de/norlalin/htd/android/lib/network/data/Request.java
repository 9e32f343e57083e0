/*
 * Holds the settings of one network call as an immutable value made from a mutable RequestBuilder.
 * Callers set fields through the builder's chained setters, then build copies every field into the
 * final fields of a new Request. Later changes to the builder leave requests already built
 * untouched, and one builder can produce several requests with the same values.
 */
package de.norlalin.htd.android.lib.network.data;

import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;

public final class Request {

    public final NetworkCallback connection;
    public final String processName;
    public final String payload;
    public final String dataName;
    public final String pin;
    public final String alias;
    /**
     * True unless the builder called disableEncryption.
     */
    public final boolean requiresEncryption;
    public final boolean forceLogin;
    public final boolean cacheable;

	public final IdlingContext idlingListener;

	public String getAlias() {
        return alias;
    }

	public String getPayload() {
		return payload;
	}

	public IdlingContext getIdlingListener() {
		return idlingListener;
	}

	public NetworkCallback getConnection() {
		return connection;
	}

	public String getPin() {
		return pin;
	}

	public String getProcessName() {
		return processName;
	}

	public String getDataName() {
		return dataName;
	}

	public boolean isForceLogin() {
		return forceLogin;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public boolean isRequiresEncryption() {
		return requiresEncryption;
	}

	/**
	 * Copies each field through the builder's static getters, so a null builder makes construction
	 * fail.
	 */
	public Request(RequestBuilder builder) {
		connection = RequestBuilder.getConnection(builder);
		processName = RequestBuilder.getProcessName(builder);
		payload = RequestBuilder.getPayload(builder);
		dataName = RequestBuilder.getDataName(builder);
		pin = RequestBuilder.getPin(builder);
        alias = RequestBuilder.getAlias(builder);
		requiresEncryption = RequestBuilder.isRequiresEncryption(builder);
		forceLogin = RequestBuilder.isForceLogin(builder);
		cacheable = RequestBuilder.isCacheable(builder);
		idlingListener = RequestBuilder.getIdlingListener(builder);
	}

    /**
     * Defaults are encryption required, forceLogin and cacheable off, and every reference null.
     * The three flags have only one-way setters, so once changed on a builder they stay changed.
     */
    public static final class RequestBuilder {

        public NetworkCallback connection = null;
        public String processName = null;
        public String payload = null;
        public String dataName = null;
        public String pin = null;
        public String alias = null;
        public boolean requiresEncryption = true;
		public boolean forceLogin = false;
		public boolean cacheable = false;

		public IdlingContext idlingListener;

		public RequestBuilder() {

		}

        /**
         * These static accessors serve the Request constructor when it copies the builder's
         * fields.
         */
        public static NetworkCallback getConnection(RequestBuilder builder) {
            return builder.connection;
        }

        public static String getProcessName(RequestBuilder builder) {
            return builder.processName;
        }

        public static String getPayload(RequestBuilder builder) {
            return builder.payload;
        }

        public static String getDataName(RequestBuilder builder) {
            return builder.dataName;
        }

        public static String getPin(RequestBuilder builder) {
            return builder.pin;
        }

        public static String getAlias(RequestBuilder builder) {
            return builder.alias;
        }

        public static boolean isRequiresEncryption(RequestBuilder builder) {
            return builder.requiresEncryption;
        }

		public static boolean isForceLogin(RequestBuilder builder) {
			return builder.forceLogin;
		}

		public static boolean isCacheable(RequestBuilder builder) {
			return builder.cacheable;
		}

		public static IdlingContext getIdlingListener(RequestBuilder builder) {
			return builder.idlingListener;
		}

        public RequestBuilder setConnection(NetworkCallback val) {
            connection = val;
            return this;
        }

        public RequestBuilder setPayload(String val) {
            payload = val;
            return this;
        }

        public RequestBuilder setPin(String val) {
            pin = val;
            return this;
        }

        public RequestBuilder setProcessName(String val) {
            processName = val;
            return this;
        }

        public RequestBuilder setDataName(String val) {
            dataName = val;
            return this;
        }

        public RequestBuilder setAlias(String val) {
            alias = val;
            return this;
        }

        /**
         * This is the only way to turn requiresEncryption off; no setter turns it back on.
         */
        public RequestBuilder disableEncryption() {
            this.requiresEncryption = false;
            return this;
        }

		public RequestBuilder setForceLogin() {
			this.forceLogin = true;
			return this;
		}

		public RequestBuilder setCacheable() {
			this.cacheable = true;
			return this;
		}

		public RequestBuilder setIdlingListener(IdlingContext idlingListener) {
			this.idlingListener = idlingListener;
			return this;
		}

        /**
         * Each call returns a new Request holding the builder's current values.
         */
        public Request build() {
            return new Request(this);
        }
    }
}
