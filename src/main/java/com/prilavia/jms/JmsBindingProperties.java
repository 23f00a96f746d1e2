package com.prilavia.jms;

import com.prilavia.lang.XString;

/**
 * Property names and defaults read when configuring the JMS binding, plus the JMS property names
 * used to carry message metadata.
 */
public class JmsBindingProperties {
	//
	// number of jms connections to share between JmsMessageChannels
	static final String CONNECTION_POOL_SIZE_PROPNAME = "connection_pool_size";
	/**
	 * One connection; kept as a string, so it must be parsed before use.
	 */
	static final String CONNECTION_POOL_SIZE_DEFAULT = "1";
	//
	// number of sessions/connection to create in connection pool
	static final String SESSIONS_PER_CONNECTION_PROPNAME = "sessions_per_connection";
	//
	// Provides a value to be used as the JMS username when creating the
	// connection. Optional.
	public static final String PROP_USERNAME = "username";
	//
	// Provides a value to be used as the JMS password when creating the
	// connection. Optional.
	public static final String PROP_PASSWORD = "password";
	//
	// Indicates if the binding should set the client id on each connection
	// that it creates. Optional. Default is true.
	public static final String PROP_SET_CLIENT_ID = "set_client_id";
	public static final boolean PROP_SET_CLIENT_ID_DEFAULT = true;
	//
	// Indicates if the binding should use the legacy style of client id.
	// Optional. Default is false.
	public static final String PROP_USE_LEGACY_CLIENT_ID = "use_legacy_client_id";
	public static final boolean PROP_USE_LEGACY_CLIENT_ID_DEFAULT = false;
	//
	// Provides a value to be used as the JMS client id when creating the
	// connection. Optional.
	public static final String PROP_CLIENT_ID = "client_id";
	//
	// Provides a value for how many times the connection should attempt
	// to open with the server
	// Optional, default value 10
	public static final String PROP_CONNECTION_OPEN_RETRY_COUNT = "connection_open_retry_count";
	public static final int PROP_CONNECTION_OPEN_RETRY_COUNT_DEFAULT = 10;
	//
	// Provides a value for how often the connection should retry
	// to open the connection
	// Optional, default value 1
	public static final String PROP_CONNECTION_OPEN_RETRY_INTERVAL = "connection_open_retry_interval";
	/**
	 * Kept as a string, unlike the integer retry count default, so it must be parsed before use.
	 */
	public static final String PROP_CONNECTION_OPEN_RETRY_INTERVAL_DEFAULT = "1";
	//
	// Indicates if the binding should use jndi bindings. Default is false.
	static final String PROP_JNDI = "jndi";
	public static final boolean PROP_JNDI_DEFAULT = false;
	//
	// Provides a value to be used when building the jndi initial context
	public static final String PROP_JNDI_CONTEXT_FACTORY = "jndi_contextfactory";
	//
	// Provides a value to be used when building the jndi initial context
	// This value corresponds to the java.naming.security.principal property
	public static final String PROP_JNDI_PRINCIPAL = "jndi_principal";
	//
	// Provides a value to be used when building the jndi initial context
	// This value corresponds to the java.naming.security.credentials property
	public static final String PROP_JNDI_CREDENTIALS = "jndi_credentials";
	//
	// Provides a name to be used when looking up a ConnectionFactory from
	// the JNDI context.
	public static final String PROP_JNDI_CONNECTIONFACTORY = "jndi_connectionfactory";
	/**
	 * JMS message property names that carry SMA message metadata alongside the payload.
	 */
	public static final String SMA_METADATA_PRESENT_JMSPROP = "x-sma-metadata-present";
	public static final String SMA_METADATA_VERSION_JMSPROP = "x-sma-metadata-version";
	public static final String SMA_METADATA_ENCODING_JMSPROP = "x-sma-metadata-ec";
	public static final String SMA_METADATA_VFID_JMSPROP = "x-sma-metadata-vfid";
	public static final String SMA_METADATA_VTYPE_JMSPROP = "x-sma-metadata-vtype";
	public static final String SMA_METADATA_SENDER_JMSPROP = "x-sma-metadata-sender";
	public static final String SMA_METADATA_FLOW_JMSPROP = "x-sma-metadata-flow";
	public static final String SMA_METADATA_SNO_JMSPROP = "x-sma-metadata-sno";
	public static final String SMA_METADATA_CHID_JMSPROP = "x-sma-metadata-chid";
	public static final String SMA_METADATA_CHNAME_JMSPROP = "x-sma-metadata-chname";
	public static final String SMA_METADATA_ORIGIN_TS_JMSPROP = "x-sma-metadata-origin-ts";
	public static final String SMA_METADATA_PREWIRE_TS_JMSPROP = "x-sma-metadata-prewire-ts";

	/**
	 * Transport header name under which the inbound JMS message id is exposed when inbound
	 * transport headers are enabled.
	 */
	public static final XString TRANSPORT_HEADER_JMS_MESSAGE_ID = XString.create("JMSMessageID");
}
