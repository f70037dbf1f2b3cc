// Stand-in for the Loggly log client (an outside logging service): only the type that the downloader is handed.
package com.vallenex.android.third_party.loggly;

public class LogglyClient {
}
