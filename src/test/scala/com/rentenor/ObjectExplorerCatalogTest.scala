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

  private def write(path: String, text: String): Unit = {
    val file = store.resolve(path)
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
}
