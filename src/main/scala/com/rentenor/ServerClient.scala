/*
 * Talks to the object-explorer server over HTTP GET and returns each response as its non-blank
 * lines. The address comes from the constructor argument, then the OBJECTFS_SERVER environment
 * variable, then a local default. Roots are cached per instance under the instance lock, while
 * each localize call always goes to the server.
 */
package com.rentenor

import java.io.ByteArrayOutputStream
import java.net.{HttpURLConnection, URL, URLEncoder}

object ServerClient {
  private val Client = "spark"
  private val DefaultServer = "127.0.0.1:8080"
  private val RootsTtlMillis = 5000L
}

class ServerClient(configured: String) {

  import ServerClient._

  /**
   * Each ServerClient caches the roots of its own server.
   */
  @volatile private var rootsFetchedAt = 0L
  @volatile private var cachedRoots: Seq[String] = Seq.empty

  private val address = {
    val fromEnv = System.getenv("OBJECTFS_SERVER")
    if (configured != null && configured.nonEmpty) configured
    else if (fromEnv != null && fromEnv.nonEmpty) fromEnv
    else DefaultServer
  }

  def localize(uri: String): Seq[String] = lines("localize", Some(uri))

  // Roots are cached for RootsTtlMillis; a failed fetch caches an empty list. Callers wait for a
  // fetch in flight rather than read the list before it is filled.
  def roots(): Seq[String] = synchronized {
    val now = System.currentTimeMillis()
    // rootsFetchedAt starts at 0, so the first call always fetches, and because the timestamp is
    // set before the fetch, the 5000 ms window counts from when the fetch starts.
    if (now - rootsFetchedAt < RootsTtlMillis) {
      cachedRoots
    } else {
      rootsFetchedAt = now
      cachedRoots =
        try lines("roots", None)
        catch {
          case _: Exception => Seq.empty
        }
      cachedRoots
    }
  }

  private def lines(verb: String, uri: Option[String]): Seq[String] = {
    // Only localize sends a query, so roots requests the bare URL without the client parameter.
    val query = uri.map(one => s"?uri=${encode(one)}&client=$Client").getOrElse("")
    val url = new URL(s"http://$address/api/duckdb/$verb$query")

    val connection = url.openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("GET")
    connection.setConnectTimeout(5000)
    // A read timeout of 0 lets the call wait on the body for as long as the server takes.
    connection.setReadTimeout(0)
    try {
      val status = connection.getResponseCode
      // Any status other than 200, redirects included, becomes an exception that carries the
      // server's error body.
      if (status != 200) {
        val said = read(connection.getErrorStream).trim
        throw new RuntimeException(
          s"objectexplorer at $address answered $status for $verb: $said")
      }
      read(connection.getInputStream)
        .split("\n")
        .map(_.trim)
        .filter(_.nonEmpty)
        .toSeq
    } finally {
      connection.disconnect()
    }
  }

  private def read(stream: java.io.InputStream): String = {
    if (stream == null) {
      ""
    } else {
      val out = new ByteArrayOutputStream()
      val buffer = new Array[Byte](8192)
      var count = stream.read(buffer)
      while (count > 0) {
        out.write(buffer, 0, count)
        count = stream.read(buffer)
      }
      stream.close()
      new String(out.toByteArray, "UTF-8")
    }
  }

  private def encode(text: String): String =
    // URLEncoder writes a space as "+", and a literal plus is already "%2B", so "a+b c" becomes
    // "a%2Bb%20c".
    URLEncoder.encode(text, "UTF-8").replace("+", "%20")
}
