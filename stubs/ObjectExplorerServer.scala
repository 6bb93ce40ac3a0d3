// A stand-in for the objectexplorer server, which can't be had here: it serves one local folder as
// the object store, answering the two calls that ServerClient makes, one result a line.
package stubs

import java.io.File
import java.net.{InetSocketAddress, URLDecoder}

import com.sun.net.httpserver.{HttpExchange, HttpServer}

object ObjectExplorerServer {

  def main(args: Array[String]): Unit = {
    start(args(0).toInt, new File(args(1)))
    println(s"objectexplorer stand-in serving ${args(1)} on port ${args(0)}")
  }

  // Port 0 takes a free port; the returned server's getAddress tells which.
  def start(port: Int, folder: File): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", (exchange: HttpExchange) => answer(exchange, folder))
    server.start()
    server
  }

  private def answer(exchange: HttpExchange, folder: File): Unit = {
    val request = exchange.getRequestURI
    val (status, body) = request.getPath match {
      case "/api/duckdb/roots" =>
        (200, folder.listFiles().filter(_.isDirectory).map(_.getName).sorted.mkString("\n"))
      case "/api/duckdb/localize" =>
        // "s3://bucket/k" and "bucket/k" name the same object under the folder.
        val uri = param(request.getRawQuery, "uri").replaceFirst("^[^/:]+://", "")
        val found = new File(folder, uri)
        if (found.exists()) (200, below(found).mkString("\n")) else (404, s"nothing at $uri")
      case other => (404, s"no call $other")
    }
    val bytes = body.getBytes("UTF-8")
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def param(query: String, name: String): String =
    Option(query).toSeq.flatMap(_.split("&")).map(_.split("=", 2))
      .collectFirst { case Array(`name`, value) => URLDecoder.decode(value, "UTF-8") }.getOrElse("")

  // A file gives itself; a folder the files below it, sorted, without the "_" and "." files that
  // Spark writes beside its data.
  private def below(file: File): Seq[String] =
    if (file.isFile) Seq(file.getAbsolutePath)
    else file.listFiles().toSeq.filterNot(f => f.getName.startsWith("_") || f.getName.startsWith("."))
      .flatMap(below).sorted
}
