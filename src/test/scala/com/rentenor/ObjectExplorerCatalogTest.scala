/*
 * Tests a catalog that takes over spark_catalog, against a stub HTTP server that serves a
 * temporary folder as the object store. One folder, server and SparkSession are shared by every
 * test and are built once, in field order, because the session's server option reads the stub's
 * port. Each test writes files under the folder and then queries a backticked path as a table
 * name. Tests that need a different server open a new session and point only that session's option
 * at it.
 */
package com.rentenor

import java.net.ServerSocket
import java.nio.file.{Files, Path}

import com.sun.net.httpserver.HttpServer
import org.apache.spark.sql.{AnalysisException, DataFrame, Row, SparkSession}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import stubs.ObjectExplorerServer

@TestInstance(Lifecycle.PER_CLASS)
class ObjectExplorerCatalogTest {

  private val store: Path = Files.createTempDirectory("store")
  private val server: HttpServer = ObjectExplorerServer.start(0, store.toFile)
  private val spark: SparkSession = SparkSession.builder().master("local[1]")
    .config("spark.sql.warehouse.dir", store.resolve("_warehouse").toString)
    .config("spark.sql.catalog.spark_catalog", classOf[ObjectExplorerCatalog].getName)
    .config("spark.sql.catalog.spark_catalog.server", address(server))
    .getOrCreate()

  private def address(server: HttpServer): String = s"127.0.0.1:${server.getAddress.getPort}"

  /**
   * Parent folders are created first, so a path such as "bucket/sales/a.csv" needs no setup; files
   * land under store unless another root is given.
   */
  private def write(path: String, text: String, under: Path = store): Unit = {
    val file = under.resolve(path)
    Files.createDirectories(file.getParent)
    Files.writeString(file, text)
  }

  /**
   * Columns are joined by commas, and rows by ";" with commas inside, giving for example "id,name:
   * 1,ann".
   */
  private def shown(table: DataFrame): String =
    table.columns.mkString(",") + ": " + table.collect().map(_.mkString(",")).mkString(";")

  /**
   * newSession shares the SparkContext but keeps its own SQL conf, so the new server address stays
   * out of the shared session.
   */
  private def sessionOn(server: String): SparkSession = {
    val session = spark.newSession()
    session.conf.set("spark.sql.catalog.spark_catalog.server", server)
    session
  }

  @AfterAll
  def stop(): Unit = {
    spark.stop()
    server.stop(0)
  }

  @Test
  def objectStoreUriReadsEveryFileOfAFolder(): Unit = {
    write("bucket/sales/a.csv", "id,name\n1,apple\n")
    write("bucket/sales/b.csv", "id,name\n2,pear\n")
    val sales = spark.sql("SELECT * FROM `s3://bucket/sales`")
    assertEquals("struct<id:int,name:string>", sales.schema.simpleString)
    assertEquals(Seq(Row(1, "apple"), Row(2, "pear")), sales.orderBy("id").collect().toSeq)
  }

  @Test
  def eachSessionReadsUnderItsOwnServersRoots(): Unit = {
    write("data/a/b.tsv", "k\tv\nx\t1\n")
    val lakeStore = Files.createTempDirectory("lake")
    write("lake/f.csv", "k,v\ny,2\n", lakeStore)
    val lake = ObjectExplorerServer.start(0, lakeStore.toFile)
    val other = sessionOn(address(lake))
    try {
      // The shared session resolves "data" under store, while the other session resolves "lake"
      // only through the second server.
      assertEquals(Seq(Row("x", 1)), spark.sql("SELECT * FROM `data/a/b.tsv`").collect().toSeq)
      assertEquals(Seq(Row("y", 2)), other.sql("SELECT * FROM `lake/f.csv`").collect().toSeq)
    } finally lake.stop(0)
  }

  @Test
  def eachFormatIsReadByItsExtension(): Unit = {
    val people = spark.sql("SELECT 1 AS id, 'ann' AS name")
    people.write.parquet(store.resolve("bucket/people.parquet").toString)
    people.write.orc(store.resolve("bucket/people.orc").toString)
    write("bucket/people.json", """{"id":1,"name":"ann"}""")
    write("bucket/people.ndjson", """{"id":1,"name":"ann"}""")
    write("bucket/people.tsv", "id\tname\n1\tann\n")
    for (format <- Seq("parquet", "orc", "json", "ndjson", "tsv"))
      assertEquals("id,name: 1,ann", shown(spark.sql(s"SELECT * FROM `gs://bucket/people.$format`")), format)
  }

  @Test
  def unreadableAnswersEndInTheirErrors(): Unit = {
    write("bucket/notes.txt", "hello")
    Files.createDirectories(store.resolve("bucket/empty"))
    // The cases cover a file with no reader, an empty folder, and a path the stub answers with
    // 404.
    for ((name, error) <- Seq(
      "s3://bucket/notes.txt" -> "objectexplorer has no spark reader for .txt",
      "s3://bucket/empty" -> "objectexplorer found nothing at s3://bucket/empty",
      "s3://bucket/none" -> s"objectexplorer at ${address(server)} answered 404 for localize"))
      assertTrue(assertThrows(classOf[Exception], () => spark.sql(s"SELECT * FROM `$name`"))
        .getMessage.contains(error), error)
  }

  @Test
  def rootsThatCantBeFetchedLeaveNamesToTheSessionCatalog(): Unit = {
    // Opening and then closing a socket leaves a port with nothing listening, so fetching the
    // roots fails.
    val closed = new ServerSocket(0)
    closed.close()
    val other = sessionOn(s"127.0.0.1:${closed.getLocalPort}")
    assertEquals("TABLE_OR_VIEW_NOT_FOUND", assertThrows(classOf[AnalysisException],
      () => other.sql("SELECT * FROM `root/file.csv`")).getCondition)
  }

  @Test
  def claimedNamesExistAndOthersAskTheSessionCatalog(): Unit = {
    // The scheme-prefixed name is dropped without error even though nothing exists there, while an
    // unknown plain name falls through to the session catalog.
    spark.sql("DROP TABLE `az://bucket/none`")
    assertEquals("TABLE_OR_VIEW_NOT_FOUND", assertThrows(classOf[AnalysisException],
      () => spark.sql("DROP TABLE unknown")).getCondition)
  }

  @Test
  def ordinaryTablesAndNamespacesGoToTheSessionCatalog(): Unit = {
    Seq("CREATE NAMESPACE ns", "CREATE TABLE ns.t (id INT) USING parquet",
      "ALTER TABLE ns.t ADD COLUMNS (name STRING)", "INSERT INTO ns.t VALUES (1, 'ann')",
      "ALTER TABLE ns.t RENAME TO ns.u").foreach(spark.sql)
    assertEquals("id,upper(name): 1,ANN", shown(spark.sql("SELECT id, upper(name) FROM ns.u")))
    assertEquals("tableName: u", shown(spark.sql("SHOW TABLES IN ns").select("tableName")))
    assertTrue(shown(spark.sql("SHOW NAMESPACES")).contains("ns"))
    Seq("DROP TABLE ns.u", "DROP NAMESPACE ns").foreach(spark.sql)
    assertFalse(shown(spark.sql("SHOW NAMESPACES")).contains("ns"))
  }

  @Test
  def serverComesFromTheEnvironmentWithoutTheOption(): Unit = {
    val fromEnv = ObjectExplorerServer.start(sys.env("OBJECTFS_SERVER").split(":")(1).toInt, store.toFile)
    val other = spark.newSession()
    other.conf.unset("spark.sql.catalog.spark_catalog.server")
    write("bucket/env.csv", "id\n7\n")
    try assertEquals("id: 7", shown(other.sql("SELECT * FROM `S3://bucket/env.csv`")))
    finally fromEnv.stop(0)
  }
}
