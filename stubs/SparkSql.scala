// A stand-in for Spark's spark-sql shell, which is not served for Scala 2.13: it builds a local
// SparkSession, which takes its spark.* settings from system properties, runs each argument as one
// SQL statement and prints its rows, a line each with tabs between the columns.
package stubs

import org.apache.spark.sql.SparkSession

object SparkSql {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[*]").appName("spark-sql").getOrCreate()
    val failed =
      try {
        args.foreach(sql => spark.sql(sql).collect().foreach(row => println(row.mkString("\t"))))
        false
      } catch {
        case e: Exception =>
          System.err.println(s"Error: ${e.getMessage}")
          true
      } finally spark.stop()
    if (failed) sys.exit(1)
  }
}
