/*
 * Runs the library the way its users do: posts two archive records and reads them back.
 * Run: java -cp CLASSPATH example/Example.java BASE_URL CLIENT_ID CLIENT_SECRET (see example/run.sh)
 */

import com.zalsazo.saas.archive.service.modular.common.client.RemoteApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each run posts the same two archive numbers again, so reading back can list them more than once.
 */
public class Example {

    public static void main(String[] args) {
        // Arguments are base URL, client id and client secret, in that order; with fewer than
        // three the run stops with an index exception.
        RemoteApiClient client = RemoteApiClient.builder()
                .baseUrl(args[0])
                .clientId(args[1])
                .clientSecret(args[2])
                .build();
        String path = "/archive/records";
        String[][] records = {{"A-2026-001", "Board minutes 2026"}, {"A-2026-002", "Lease contract"}};
        for (String[] fields : records) {
            // A LinkedHashMap keeps the put order, so the posted JSON lists archiveNo, title and
            // year in that order.
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("archiveNo", fields[0]);
            record.put("title", fields[1]);
            record.put("year", 2026);
            System.out.println("posted:    " + client.postForData(path, Map.class, record));
        }
        List<Map> stored = client.getForDataList(path, Map.class);
        System.out.println("read back: " + stored);
    }
}
