/*
 * Runs a Hadoop MapReduce job that takes the second tab-separated field of each input line, drops
 * its last character, decodes the rest as Base64 and writes the bytes to a local JPEG file. The
 * mapper then reads the file's JPEG metadata, prints it and emits key 1 with a fixed text. The
 * reducer, also used as combiner, passes each pair through unchanged.
 */
package metadata_test;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.xml.bind.DatatypeConverter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class MetadataExtractor {

	public static class Base64Convertor extends Mapper<Object, Text, IntWritable, Text> {

		private static final IntWritable one = new IntWritable(1);

		public void map(Object key, Text value, Context context) throws IOException {
			System.out.println("1=====================================================");
			Random rand = new Random();
		    // v falls in 1..50, so each map task reuses at most fifty temporary file names across its
		    // records.
		    int v = rand.nextInt(50) + 1;
		    // Index 1 needs at least one tab in the line; this runs outside the try, so a line
		    // without one throws out of map directly.
		    String line = value.toString().split("\t")[1];
		    // An empty second field makes this throw StringIndexOutOfBoundsException.
		    line = line.substring(0, line.length()-1);
			// In map task 0 with v = 7 this gives silkroad2/tmp/temp0_7.jpg.
			String fname = "silkroad2/tmp/temp" + context.getTaskAttemptID().getTaskID().getId() + "_" + Integer.toString(v) + ".jpg";
			try{
				// The file lands on the node's local disk, not on the job's configured filesystem.
				FileSystem fs = FileSystem.getLocal(new Configuration());
				FSDataOutputStream fout = fs.create(new Path(fname));
				byte[] data = DatatypeConverter.parseBase64Binary(line);
			    fout.write(data);
			    fout.close();
				System.out.println("======--==");
				InputStream is = new BufferedInputStream(new FileInputStream(fname));
				System.out.println(is.available());
			    if (is.available() > 0) {
			        // create Metadata object
			        Metadata metadata = null;
			        // A failed metadata read is swallowed, so metadata stays null, "null" is
			        // printed and the record still emits its pair.
			        try (FileInputStream isp = new FileInputStream(fname)) {
	      			        	metadata = JpegMetadataReader.readMetadata(isp);
					}
			        catch (Exception ex){
					System.out.println("WTF");
			        }
			        System.out.println(metadata);
				}
				is.close();
				// The value does not depend on the metadata read above.
				context.write(one, new Text("coordinates"));
			}  catch (Exception e) {
					System.out.println("Error");
					// Any failure is rethrown as an IOException, which ends this map call with an
					// error.
					throw new IOException(e);
			}
		}
	}

	public static class MetadataOutput extends Reducer<IntWritable, Text, IntWritable, Text>{
		public void reduce(IntWritable key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			for (Text value : values)
				context.write(key, value);
		}
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		Job job = Job.getInstance(conf, "SilkRoad2");
		job.setJarByClass(MetadataExtractor.class);
		job.setMapperClass(Base64Convertor.class);
		// Reusing the reducer as combiner works because it copies pairs through and its input and
		// output types match.
		job.setCombinerClass(MetadataOutput.class);
		job.setReducerClass(MetadataOutput.class);
		job.setOutputKeyClass(IntWritable.class);
		job.setOutputValueClass(Text.class);
		// args[0] is the input path and args[1] the output directory.
		FileInputFormat.addInputPath(job, new Path(args[0]));
		FileOutputFormat.setOutputPath(job, new Path(args[1]));
		System.exit(job.waitForCompletion(true) ? 0 : 1);
	}
}
