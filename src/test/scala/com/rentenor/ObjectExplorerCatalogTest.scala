package com.rentenor

import java.io.File
import java.nio.file.{Files, Path}

import com.sun.net.httpserver.HttpServer
import org.apache.spark.sql.{Row, SparkSession}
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

  private def write(path: String, text: String, under: Path = store): Unit = {
    val file = under.resolve(path)
    Files.createDirectories(file.getParent)
    Files.writeString(file, text)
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
    val other = spark.newSession()
    other.conf.set("spark.sql.catalog.spark_catalog.server", address(lake))
    try {
      assertEquals(Seq(Row("x", 1)), spark.sql("SELECT * FROM `data/a/b.tsv`").collect().toSeq)
      assertEquals(Seq(Row("y", 2)), other.sql("SELECT * FROM `lake/f.csv`").collect().toSeq)
    } finally lake.stop(0)
  }
}
