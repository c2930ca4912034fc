// Example that does a notebook cell's part: reads a CSV into a DataFrame and shows what both helpers return.
// Usage: Example CSV_PATH [key=value ...], the key=value pairs being PivotUI's kwArgs.
package torratec.jupyter

import java.nio.file.{Files, Paths}
import org.apache.spark.sql.SparkSession

object Example {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder.master("local[*]").appName("Example").getOrCreate()
    val df = spark.read.option("header", "true").csv(args(0))
    val kwArgs = args.drop(1).map(_.split("=", 2)).map { case Array(k, v) => k -> v }.toMap
    Seq("downloads", "pivots").foreach(dir => Files.createDirectories(Paths.get(s"/opt/jupyter/notebooks/tmp/$dir")))
    println(DownloadCsv(df).data)
    println(PivotUI(df, kwArgs).data)
    spark.stop()
  }
}
