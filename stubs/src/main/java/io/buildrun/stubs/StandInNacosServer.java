/*
 * Stand-in for a Nacos server, for the starter's tests and its example: JDK only, in memory, bound
 * to 127.0.0.1. It answers, in the form of Nacos's Open API (v1), what nacos-client 1.4.2 sends
 * for the starter's jobs: naming (register, deregister, beat, instance list, service list) and
 * config (get, publish, delete, listener long poll). Namespaces are not kept apart and nothing is
 * pushed: clients see changes by polling. Start: StandInNacosServer [port], 8848 by default.
 */
package io.buildrun.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class StandInNacosServer {

    /** An ephemeral instance without a beat for this long is dropped, as Nacos drops it. */
    private static final long BEAT_TIMEOUT = 15000;

    /** Grouped service name (group@@service) to instance id to instance. */
    private final Map<String, Map<String, Instance>> services = new ConcurrentHashMap<>();

    /** dataId, group and tenant joined by \u0002 to content; also the monitor of long polls. */
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    private final HttpServer server;

    public StandInNacosServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/nacos/v1/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StandInNacosServer nacos = new StandInNacosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
        System.out.println("stand-in Nacos server listening on 127.0.0.1:" + nacos.getPort());
    }

    private static class Instance {
        String id;
        String ip;
        int port;
        String cluster;
        String weight;
        String enabled;
        String ephemeral;
        String metadata;
        volatile long lastBeat = System.currentTimeMillis();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String api = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/nacos/v1".length());
        int code = 200;
        String body;
        try {
            switch (api) {
                case "POST /ns/instance":
                    body = register(p);
                    break;
                case "DELETE /ns/instance":
                    instances(service(p)).remove(instanceId(p));
                    body = "ok";
                    break;
                case "PUT /ns/instance/beat":
                    body = beat(p);
                    break;
                case "GET /ns/instance/list":
                    body = instanceList(service(p));
                    break;
                case "GET /ns/service/list":
                    body = serviceList(p);
                    break;
                case "GET /cs/configs":
                    body = configs.get(configKey(p.get("dataId"), p.get("group"), p.get("tenant")));
                    if (body == null) {
                        code = 404;
                        body = "config data not exist";
                    }
                    break;
                case "POST /cs/configs":
                case "DELETE /cs/configs":
                    synchronized (configs) {
                        String key = configKey(p.get("dataId"), p.get("group"), p.get("tenant"));
                        if (api.startsWith("POST")) {
                            configs.put(key, p.get("content"));
                        } else {
                            configs.remove(key);
                        }
                        configs.notifyAll();
                    }
                    body = "true";
                    break;
                case "POST /cs/configs/listener":
                    body = listen(p.get("Listening-Configs"), exchange);
                    break;
                default:
                    code = 404;
                    body = "no such api: " + api;
            }
        } catch (RuntimeException | InterruptedException e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Query and form body parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            form.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + form.toString("UTF-8")).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return params;
    }

    private static String service(Map<String, String> p) {
        String name = p.get("serviceName");
        return name.contains("@@") ? name : p.getOrDefault("groupName", "DEFAULT_GROUP") + "@@" + name;
    }

    private static String instanceId(Map<String, String> p) {
        return p.get("ip") + "#" + p.get("port") + "#" + p.getOrDefault("clusterName", "DEFAULT") + "#" + service(p);
    }

    /** The live instances of a service, after dropping those whose beats stopped. */
    private Map<String, Instance> instances(String service) {
        Map<String, Instance> instances = services.computeIfAbsent(service, s -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        instances.values().removeIf(i -> "true".equals(i.ephemeral) && now - i.lastBeat > BEAT_TIMEOUT);
        return instances;
    }

    private String register(Map<String, String> p) {
        Instance instance = new Instance();
        instance.id = instanceId(p);
        instance.ip = p.get("ip");
        instance.port = Integer.parseInt(p.get("port"));
        instance.cluster = p.getOrDefault("clusterName", "DEFAULT");
        instance.weight = p.getOrDefault("weight", "1.0");
        instance.enabled = p.getOrDefault("enable", "true");
        instance.ephemeral = p.getOrDefault("ephemeral", "true");
        instance.metadata = p.getOrDefault("metadata", "{}");
        instances(service(p)).put(instance.id, instance);
        return "ok";
    }

    private String beat(Map<String, String> p) {
        Instance instance = instances(service(p)).get(instanceId(p));
        if (instance != null) {
            instance.lastBeat = System.currentTimeMillis();
        }
        // 20404 asks the client to register again.
        return "{\"clientBeatInterval\":5000,\"lightBeatEnabled\":true,\"code\":" + (instance == null ? 20404 : 10200) + "}";
    }

    private String instanceList(String service) {
        String hosts = instances(service).values().stream()
                .map(i -> "{\"instanceId\":\"" + i.id + "\",\"ip\":\"" + i.ip + "\",\"port\":" + i.port
                        + ",\"weight\":" + i.weight + ",\"healthy\":true,\"enabled\":" + i.enabled
                        + ",\"ephemeral\":" + i.ephemeral + ",\"clusterName\":\"" + i.cluster
                        + "\",\"serviceName\":\"" + service + "\",\"metadata\":" + i.metadata + "}")
                .collect(Collectors.joining(","));
        return "{\"name\":\"" + service + "\",\"groupName\":\"" + service.split("@@")[0]
                + "\",\"clusters\":\"\",\"cacheMillis\":3000,\"lastRefTime\":" + System.currentTimeMillis()
                + ",\"checksum\":\"\",\"allIPs\":false,\"hosts\":[" + hosts + "]}";
    }

    /** The names of a group's services that have live instances, one page of them. */
    private String serviceList(Map<String, String> p) {
        String prefix = p.getOrDefault("groupName", "DEFAULT_GROUP") + "@@";
        List<String> names = services.keySet().stream()
                .filter(s -> s.startsWith(prefix) && !instances(s).isEmpty())
                .map(s -> "\"" + s.substring(prefix.length()) + "\"")
                .sorted().collect(Collectors.toList());
        long pageSize = Long.parseLong(p.get("pageSize"));
        long from = Math.min(names.size(), (Long.parseLong(p.get("pageNo")) - 1) * pageSize);
        List<String> page = names.subList((int) from, (int) Math.min(names.size(), from + pageSize));
        return "{\"count\":" + names.size() + ",\"doms\":[" + String.join(",", page) + "]}";
    }

    private static String configKey(String dataId, String group, String tenant) {
        return dataId + "\u0002" + group + "\u0002" + (tenant == null ? "" : tenant);
    }

    /**
     * Listening-Configs holds dataId^2group^2md5[^2tenant]^1 per config. Answers at once with the
     * configs whose content differs from the client's md5, else waits for one until the client's
     * timeout, unless the client asks not to be held.
     */
    private String listen(String listening, HttpExchange exchange) throws InterruptedException, UnsupportedEncodingException {
        String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        boolean hold = timeout != null && !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        long end = System.currentTimeMillis() + (hold ? Long.parseLong(timeout) - 500 : 0);
        StringBuilder changed = new StringBuilder();
        synchronized (configs) {
            while (true) {
                for (String config : listening.split("\u0001")) {
                    String[] words = config.split("\u0002", -1);
                    String key = configKey(words[0], words[1], words.length > 3 ? words[3] : null);
                    if (!md5(configs.get(key)).equals(words[2])) {
                        changed.append(key.replaceAll("\u0002$", "")).append('\u0001');
                    }
                }
                long left = end - System.currentTimeMillis();
                if (changed.length() > 0 || left <= 0) {
                    break;
                }
                configs.wait(left);
            }
        }
        return URLEncoder.encode(changed.toString(), "UTF-8");
    }

    private static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
