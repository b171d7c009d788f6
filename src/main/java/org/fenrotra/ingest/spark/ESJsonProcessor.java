/*
 * Loads a text file of JSON lines with Spark and upserts each line into Elasticsearch through a
 * transport client and a bulk processor. main takes the input path and a comma-separated host:port
 * list, stores the list as es.nodes and passes the RDD with ESPropertiesMap to saveJsonToEs. Each
 * partition builds its own client and queues one update-with-upsert per line, keyed by the
 * record_id field. MyBulkListener resends failed items and keeps the last failure, which the
 * partition rethrows after closing the client.
 */
package org.fenrotra.ingest.spark;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.VoidFunction;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESJsonProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(ESJsonProcessor.class);
	private static final String RECORD_ID = "record_id";
	private static final String SKIP = "SKIP";
	/**
	 * es.mapping.id names the JSON field read as the document id, and es.resource must be
	 * "index/type" because saveJsonToEs reads both halves; es.write.operation is not read by the
	 * shown code.
	 */
	private static HashMap<String, String> ESPropertiesMap = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("es.mapping.id", RECORD_ID);
			put("es.resource", "diboard/metadata");
			put("es.write.operation", "upsert");
		}
	};

	public static void main(String[] args) throws Exception {
		String inputPath = args[0];
		String esNodesConf = args[1];
		SparkConf sc = new SparkConf().setAppName("LoadESJson");
		// When the second argument is SKIP, no Spark context is created and nothing is loaded.
		if (!SKIP.equals(esNodesConf)) {
			sc.set("es.nodes", esNodesConf);
			SparkContext sparky = new SparkContext(sc);
			// The try-with-resources closes the JavaSparkContext whether the write finishes or
			// throws.
			try (JavaSparkContext javaSparkContext = new JavaSparkContext(sparky)) {
				JavaRDD<String> jsonInputDataRDD = javaSparkContext.textFile(inputPath);

				saveJsonToEs(jsonInputDataRDD, ESPropertiesMap);
			}
		}
	}

	public static void saveJsonToEs(final JavaRDD<String> jsonInputDataRDD, Map<String, String> esPropertiesMap)
			throws Exception {
		// Defaults to empty, and any entry without a colon, including that empty default, fails
		// when the port is read in each partition.
		final String esEndpoints = jsonInputDataRDD.context().getConf().get("es.nodes", "");
		System.out.println("esEndpoint=" + esEndpoints);
		// With "diboard/metadata" the index is diboard and the type is metadata; a value without a
		// slash fails on subParts[1].
		final String[] subParts = esPropertiesMap.get("es.resource").split("/");
		final String esIndex = subParts[0];
		final String esType = subParts[1];
		System.out.println("index=" + esIndex + ", type=" + esType);

		// The function runs once per partition on the executors, so the client and processor are
		// built there, and the captured index, type, endpoints and map travel with it.
		jsonInputDataRDD.foreachPartition(new VoidFunction<Iterator<String>>() {

			@Override
			public void call(Iterator<String> stringIterator) throws Exception {

				// ignore_cluster_name lets the client join whatever cluster answers at the given
				// addresses.
				Settings settings = Settings.builder().put("client.transport.ignore_cluster_name", true)
						.put("client.transport.ping_timeout", "30s").build();

				TransportClient client = new TransportClient.Builder().settings(settings).build();
				for (String hostAndPort : esEndpoints.split(",")) {
					System.out.println("hostAndPort=" + hostAndPort);
					String[] subParts = hostAndPort.split(":");
					String host = subParts[0];
					int port = Integer.parseInt(subParts[1]);
					System.out.println("client.nodeName()=" + client.nodeName());
					System.out.println("client.settings()=" + client.settings().getAsMap());
					client.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), port));
				}

				// Only nodes the client actually reached are listed, so an empty list fails the
				// partition before any record is queued.
				List<DiscoveryNode> nodeList = client.connectedNodes();
				System.out.println(nodeList.size() + " nodes available");
				for (DiscoveryNode node : nodeList) {
					System.out.println("name: " + node.getName());
				}
				
				if (nodeList.isEmpty()) {
					throw new Exception("No nodes available. Verify ES is running!");
				}
				
				MyBulkListener bpl = new MyBulkListener(client, esIndex, esType);
				
				// A flush happens after 1000 requests or 10 MB, whichever comes first; with 0
				// concurrent requests each flush runs synchronously inside add, so the listener
				// finishes on this thread before add returns.
				BulkProcessor bulkProcessor = BulkProcessor.builder(client, bpl)
						.setBulkActions(1000).setBulkSize(new ByteSizeValue(10, ByteSizeUnit.MB))
						.setConcurrentRequests(0).build();

				for (Iterator<String> i = stringIterator; i.hasNext();) {
					String s = i.next();
			        // Each line must be a JSON object; if the id field is absent, jo.get returns
			        // null and getAsString throws.
			        JsonObject jo = (JsonObject) new JsonParser().parse(s);
		        	String id = jo.get(esPropertiesMap.get("es.mapping.id")).getAsString();
		    		
		            // The update merges the line into an existing document, and when no document
		            // has this id the IndexRequest with the same source is stored instead.
		            IndexRequest ir = new IndexRequest(esIndex, esType, id)
		                     .source(s);
		    		UpdateRequest ur = new UpdateRequest(esIndex, esType, id)
		                     .doc(s).upsert(ir);
		            bulkProcessor.add(ur);
				}
				
				// awaitClose flushes what is left; the listener's error is checked only after the
				// client is closed, so a failure still fails the Spark task.
				try {
					// Flush any remaining requests
					bulkProcessor.awaitClose(30, TimeUnit.SECONDS);
				} finally {
					bulkProcessor.close();
					client.close();
					if (bpl.error != null) {
						throw new RuntimeException(bpl.error);
					}
				}
			}
		});
	}

	/**
	 * Resends failed items synchronously, at most MAX_RETRY rounds one second apart; any lasting
	 * failure is left in error.
	 */
	static class MyBulkListener implements org.elasticsearch.action.bulk.BulkProcessor.Listener {
		/**
		 * Set by either afterBulk and read by the partition after closing; a later failure
		 * overwrites an earlier one.
		 */
		public Throwable error = null;
		public int MAX_RETRY = 3;
		private TransportClient client;
		private String esIndex;
		private String esType;

		public MyBulkListener(TransportClient tc, String i, String t) {
			client = tc;
			esIndex = i;
			esType = t;
		}
		
		@Override
		public void beforeBulk(long executionId, BulkRequest request) {
		}

		@Override
		public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
			LOG.warn("BulkProcessor.afterBulk(): hasFailures()=" + response.hasFailures());
			// With MAX_RETRY 3, a batch that keeps failing is resent three times and then error
			// reads "Retry abandoned after 3 attempts."; the rounds are one second apart.
			int retryCount = 0;
			while (response.hasFailures()) {
				if (retryCount >= MAX_RETRY) {
					error = new RuntimeException("Retry abandoned after " + retryCount + " attempts.");
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.debug("BulkProcessor.afterBulk(): ", "ignoring InterruptedException");
				}
				catch (Exception ex) {
					ex.printStackTrace(System.out);
					LOG.debug("BulkProcessor.afterBulk(): ","ignoring " + ex.getClass() + ", " + ex.getMessage());
					LOG.debug("BulkProcessor.afterBulk(): ", ex.getStackTrace().toString());
				}
				
				BulkRequestBuilder newRequest = client.prepareBulk();
				List<ActionRequest> itemRequests = request.requests();
				if (itemRequests == null) {
					break;
				}
				BulkItemResponse[] itemResponses = response.getItems();
				// Request i is matched to response item i, so this relies on the response listing
				// items in request order; only failed items go into the new batch.
				for (int i = 0; i < itemRequests.size(); i++) {
					if (itemResponses[i].isFailed()) {
						// For mapping failures tag, tag_count and field_count are dropped and tag
						// becomes an object holding the error message, so the rest of the document
						// can still be stored.
						if (itemResponses[i].getFailureMessage().contains("MapperParsingException")) {
							// retry with "tag" element removed
							String id = ((UpdateRequest) itemRequests.get(i)).id();
							// The full document is logged only from the third round on, when
							// retryCount is 2 or more.
							if (retryCount > 1) {
								LOG.warn("Update request failed: attempting to remove offending element, tag. Error message: " + itemResponses[i].getFailureMessage()
									+ " document=" + ((UpdateRequest) itemRequests.get(i)).doc().source().toUtf8() 
									+ " id=" + id);
							}
							String json = ((UpdateRequest) itemRequests.get(i)).doc().source().toUtf8();
		                    JsonObject jo = (JsonObject) new JsonParser().parse(json);
		                    jo.remove("tag");
		                    jo.remove("tag_count");
		                    jo.remove("field_count");
		                    JsonObject jo1 = new JsonObject();
		                    jo1.addProperty("indexing_error", itemResponses[i].getFailureMessage());
		                    jo.add("tag", jo1);
							LOG.warn("found offending element: " + itemResponses[i].getFailureMessage() + ", id=" + id);
							LOG.warn("removed offending element: tag, tag_count and field_count, id=" + id);
							
							IndexRequest ir = new IndexRequest(esIndex, esType, id)
				                     .source(jo.toString());
				    		UpdateRequest ur = new UpdateRequest(esIndex, esType, id)
				                     .doc(jo.toString()).upsert(ir);
				            newRequest.add(ur);
						} else {
							// retry
							LOG.warn(String.format("[%d]: id[%s], message[%s]\n", i, itemResponses[i].getId(),
		                            itemResponses[i].getFailureMessage()));
							newRequest.add((UpdateRequest)itemRequests.get(i));
						}
					}
				}
				retryCount++;
				LOG.warn("Attempt #" + retryCount + " to make new request with " 
						+ newRequest.numberOfActions() + " items");
				// The next round must match its responses against the resent batch, not the
				// original request.
				request = newRequest.request();
				// actionGet blocks until the resend completes, and any exception it throws leaves
				// afterBulk without setting error.
				response = newRequest.execute().actionGet();
				LOG.warn("Back from new request, Attempt #" + retryCount + " hasFailures()=" + response.hasFailures());
			}
		}

		@Override
		public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
			// Process rejected bulk requests here.
			LOG.warn("afterBulk eexcuted: afterBulk failed!");
			failure.printStackTrace(System.out);
			// A bulk that failed as a whole is not resent; its failure is only recorded for the
			// partition to rethrow.
			error = failure;
		}
	}
	

}
