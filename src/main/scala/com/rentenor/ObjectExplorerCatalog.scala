/*
 * Routes Spark table lookups either to an object-explorer server or to the session's usual
 * catalog. A name is served here when it starts with an object-store scheme or when its first path
 * segment is a root the server reports. For such a name, the server is asked for local file paths,
 * and those paths are wrapped in a file table whose reader is chosen from the first path's
 * extension. Every other table, function and namespace call goes to the delegate, so
 * setDelegateCatalog must run before those calls, and initialize must run before any lookup.
 */
package com.rentenor

import java.util

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.connector.catalog.functions.UnboundFunction
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.execution.datasources.csv.CSVFileFormat
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.orc.OrcFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.datasources.v2.csv.CSVTable
import org.apache.spark.sql.execution.datasources.v2.json.JsonTable
import org.apache.spark.sql.execution.datasources.v2.orc.OrcTable
import org.apache.spark.sql.execution.datasources.v2.parquet.ParquetTable
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import scala.jdk.CollectionConverters._

object ObjectExplorerCatalog {
  private val Schemes = Seq("s3://", "gs://", "gcs://", "az://", "abfs://", "abfss://")
  /**
   * Only csv and tsv reads use these options, and a tsv read adds a tab separator on top of them.
   */
  private val CsvOptions = Map("header" -> "true", "inferSchema" -> "true")
}

class ObjectExplorerCatalog extends CatalogExtension {

  import ObjectExplorerCatalog._

  private var catalogName: String = "spark_catalog"
  private var client: ServerClient = _
  private var delegate: CatalogPlugin = _

  override def initialize(name: String, options: CaseInsensitiveStringMap): Unit = {
    catalogName = name
    // If the "server" option is absent, this passes null, and the client then falls back to its
    // environment variable or default address.
    client = new ServerClient(options.get("server"))
  }

  override def setDelegateCatalog(next: CatalogPlugin): Unit = {
    delegate = next
  }

  override def name(): String = catalogName

  override def loadTable(ident: Identifier): Table = {
    val asked = ident.name()
    if (isOurs(asked)) {
      tableFor(asked)
    } else {
      tableDelegate.loadTable(ident)
    }
  }

  override def tableExists(ident: Identifier): Boolean = {
    // This answers true for any name that isOurs accepts, without asking the server whether
    // anything exists there, so a later loadTable can still fail with the nothing-found error.
    if (isOurs(ident.name())) {
      true
    } else {
      tableDelegate.tableExists(ident)
    }
  }

  // A name is handled here if it carries a known object-store scheme or
  // starts with one of the roots the server reports.
  private def isOurs(asked: String): Boolean = {
    // Only the scheme check uses this lower-cased copy, so "Data/x" counts as ours only if the
    // server reports "Data" with exactly that case.
    val name = asked.toLowerCase
    if (Schemes.exists(name.startsWith)) {
      true
    } else if (asked.contains("/")) {
      // Only the first segment counts, so "raw/a.csv" is ours when "raw" is listed, and an expired
      // root cache makes this an HTTP call.
      client.roots().contains(asked.split("/")(0))
    } else {
      false
    }
  }

  private def tableFor(asked: String): Table = {
    // Every returned path goes into the table, but only the first one decides the format and the
    // "path" option.
    val paths = client.localize(asked)
    if (paths.isEmpty) {
      throw new RuntimeException(s"objectexplorer found nothing at $asked")
    }
    // This takes the text after the last dot, lower-cased, so "part.SNAPPY.Parquet" gives
    // "parquet", while a dotless path yields the whole path and ends in the error case.
    val format = paths.head.split("\\.").last.toLowerCase
    val spark = SparkSession.active
    format match {
      case "parquet" =>
        new ParquetTable(asked, spark, options(asked, paths, Map.empty), paths, None,
          classOf[ParquetFileFormat])
      case "json" | "ndjson" =>
        new JsonTable(asked, spark, options(asked, paths, Map.empty), paths, None,
          classOf[JsonFileFormat])
      case "orc" =>
        new OrcTable(asked, spark, options(asked, paths, Map.empty), paths, None,
          classOf[OrcFileFormat])
      case "csv" | "tsv" =>
        val separator = if (format == "tsv") Map("sep" -> "\t") else Map.empty[String, String]
        new CSVTable(asked, spark, options(asked, paths, CsvOptions ++ separator), paths, None,
          classOf[CSVFileFormat])
      case other =>
        throw new RuntimeException(
          s"objectexplorer has no spark reader for .$other ($asked -> ${paths.head})")
    }
  }

  private def options(asked: String, paths: Seq[String],
                      extra: Map[String, String]): CaseInsensitiveStringMap = {
    // Later entries win, so "path" and "objectexplorer.uri" replace any keys of the same name in
    // extra.
    val all = extra + ("path" -> paths.head) + ("objectexplorer.uri" -> asked)
    new CaseInsensitiveStringMap(all.asJava)
  }

  /**
   * The delegate is typed only as CatalogPlugin, so each of these casts throws ClassCastException
   * when it lacks the matching interface.
   */
  private def tableDelegate: TableCatalog = delegate.asInstanceOf[TableCatalog]

  private def functionDelegate: FunctionCatalog = delegate.asInstanceOf[FunctionCatalog]

  private def namespaceDelegate: SupportsNamespaces = delegate.asInstanceOf[SupportsNamespaces]

  /**
   * Only the delegate's tables are listed here, and names served from the object store never
   * appear.
   */
  override def listTables(namespace: Array[String]): Array[Identifier] =
    tableDelegate.listTables(namespace)

  override def createTable(ident: Identifier, columns: Array[org.apache.spark.sql.connector.catalog.Column],
                           partitions: Array[Transform], properties: util.Map[String, String]): Table =
    tableDelegate.createTable(ident, columns, partitions, properties)

  override def alterTable(ident: Identifier, changes: TableChange*): Table =
    tableDelegate.alterTable(ident, changes: _*)

  override def dropTable(ident: Identifier): Boolean = tableDelegate.dropTable(ident)

  override def renameTable(from: Identifier, to: Identifier): Unit = tableDelegate.renameTable(from, to)

  override def listFunctions(namespace: Array[String]): Array[Identifier] =
    functionDelegate.listFunctions(namespace)

  override def loadFunction(ident: Identifier): UnboundFunction = functionDelegate.loadFunction(ident)

  override def defaultNamespace(): Array[String] = namespaceDelegate.defaultNamespace()

  override def listNamespaces(): Array[Array[String]] = namespaceDelegate.listNamespaces()

  override def listNamespaces(namespace: Array[String]): Array[Array[String]] =
    namespaceDelegate.listNamespaces(namespace)

  override def loadNamespaceMetadata(namespace: Array[String]): util.Map[String, String] =
    namespaceDelegate.loadNamespaceMetadata(namespace)

  override def createNamespace(namespace: Array[String], metadata: util.Map[String, String]): Unit =
    namespaceDelegate.createNamespace(namespace, metadata)

  override def alterNamespace(namespace: Array[String], changes: NamespaceChange*): Unit =
    namespaceDelegate.alterNamespace(namespace, changes: _*)

  override def dropNamespace(namespace: Array[String], cascade: Boolean): Boolean =
    namespaceDelegate.dropNamespace(namespace, cascade)
}
