package cz.calrovio.uncut.data.api

/**
 * The one setting for the server's address: the system property "uncut.server"
 * (e.g. http://127.0.0.1:8765) replaces scheme, host and port of every address the app names.
 * Unset, the address stays as it is given.
 */
internal fun serverUrl(url: String): String {
    val server = System.getProperty("uncut.server")?.trimEnd('/') ?: return url
    val rest = url.substringAfter("://")
    return server + rest.substring(rest.indexOf('/').takeIf { it >= 0 } ?: rest.length)
}
