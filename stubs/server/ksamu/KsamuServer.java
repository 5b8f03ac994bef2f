/*
 * Stand-in for the KSAMU server, which can't be had here: a small working replacement of the two
 * interfaces the app talks to, on this machine.
 *  - JSON over HTTP, port 55055, under /TSD: getIncomingDocsTSD (documents of a date range),
 *    getIncomingDocContentTSD (codes of documents by "by_id" or "by_document_id"),
 *    sendCodesFactTSD (the codes scanned against documents).
 *  - SOAP 1.1, port 267, /soap/ITSDGate: SendTSDS (packs of scanned codes).
 * The documents come from a JSON data file (documents.json beside this file); what the app sends
 * is kept in codesFact and packs and printed. Start: see the README.
 */
package ksamu;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class KsamuServer {
    public static final int JSON_PORT = 55055;
    public static final int SOAP_PORT = 267;

    private final Gson gson = new Gson();
    private final List<JsonObject> documents = new ArrayList<>();
    /** Codes received by sendCodesFactTSD, by the document's id. */
    public final Map<String, List<String>> codesFact = new ConcurrentHashMap<>();
    /** Codes received by SendTSDS, by pack name. */
    public final Map<String, List<String>> packs = new ConcurrentHashMap<>();
    /** Terminal number and model of the last SendTSDS line of each pack. */
    public final Map<String, String> packTerminals = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public KsamuServer(Path documentsFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(documentsFile)).getAsJsonObject();
        for (JsonElement document : data.getAsJsonArray("documents")) documents.add(document.getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/documents.json");
        KsamuServer server = new KsamuServer(data);
        server.start("127.0.0.1", JSON_PORT, SOAP_PORT);
        System.out.println("KSAMU stand-in: JSON on 127.0.0.1:" + JSON_PORT + "/TSD, SOAP on 127.0.0.1:"
                + SOAP_PORT + "/soap/ITSDGate, " + server.documents.size() + " documents from " + data);
    }

    public void start(String host, int jsonPort, int soapPort) throws IOException {
        HttpServer json = HttpServer.create(new InetSocketAddress(host, jsonPort), 0);
        json.createContext("/TSD/getIncomingDocsTSD", jsonHandler(this::incomingDocs));
        json.createContext("/TSD/getIncomingDocContentTSD", jsonHandler(this::docContent));
        json.createContext("/TSD/sendCodesFactTSD", jsonHandler(this::codesFact));
        HttpServer soap = HttpServer.create(new InetSocketAddress(host, soapPort), 0);
        soap.createContext("/soap/ITSDGate", this::sendTsds);
        for (HttpServer server : List.of(json, soap)) {
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    private interface JsonCall {
        JsonObject answer(JsonObject request) throws RequestError;
    }

    private static class RequestError extends Exception {
        RequestError(String message) {
            super(message);
        }
    }

    private HttpHandler jsonHandler(JsonCall call) {
        return exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject answer;
            try {
                JsonElement request = JsonParser.parseString(body);
                if (!request.isJsonObject()) throw new RequestError("Неверный запрос");
                answer = call.answer(request.getAsJsonObject());
                answer.addProperty("result", 1);
            } catch (RequestError | RuntimeException e) {
                answer = new JsonObject();
                answer.addProperty("result", 0);
                answer.addProperty("error", e instanceof RequestError ? e.getMessage() : "Неверный запрос: " + e.getMessage());
            }
            System.out.println(exchange.getRequestURI().getPath() + " " + body + " -> " + answer.get("result")
                    + (answer.has("error") ? " " + answer.get("error").getAsString() : ""));
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer));
        };
    }

    private static Date parseDate(JsonObject request, String field) throws RequestError {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        format.setLenient(false);
        String value = request.has(field) ? request.get(field).getAsString() : "";
        try {
            return format.parse(value);
        } catch (ParseException e) {
            throw new RequestError("Неверная дата " + field + ": " + value);
        }
    }

    private JsonObject incomingDocs(JsonObject request) throws RequestError {
        Date start = parseDate(request, "date_start");
        Date end = parseDate(request, "date_end");
        JsonArray docs = new JsonArray();
        for (JsonObject document : documents) {
            Date date = parseDate(document, "doc_date");
            if (date.before(start) || date.after(end)) continue;
            JsonObject doc = document.deepCopy();
            doc.remove("codes");
            doc.addProperty("codes_total", document.getAsJsonArray("codes").size());
            docs.add(doc);
        }
        JsonObject answer = new JsonObject();
        answer.add("docs", docs);
        return answer;
    }

    private JsonObject docContent(JsonObject request) throws RequestError {
        String type = request.has("type") ? request.get("type").getAsString() : "";
        String field;
        if (type.equals("by_id")) field = "id";
        else if (type.equals("by_document_id")) field = "document_id";
        else throw new RequestError("Неизвестный тип запроса: " + type);
        if (!request.has("id") || request.getAsJsonArray("id").isEmpty()) throw new RequestError("Не переданы id документов");

        JsonArray docsCodes = new JsonArray();
        List<String> unknown = new ArrayList<>();
        for (JsonElement id : request.getAsJsonArray("id")) {
            JsonObject document = find(field, id.getAsString());
            if (document == null) unknown.add(id.getAsString());
            else docsCodes.add(document.deepCopy());
        }
        if (docsCodes.isEmpty()) throw new RequestError("Документ не найден: " + String.join(", ", unknown));
        JsonObject answer = new JsonObject();
        answer.add("docsCodes", docsCodes);
        return answer;
    }

    private JsonObject codesFact(JsonObject request) throws RequestError {
        if (!request.has("docs_codes_fact") || request.getAsJsonArray("docs_codes_fact").isEmpty()) {
            throw new RequestError("Нет документов");
        }
        // Every document is checked before any is recorded.
        for (JsonElement doc : request.getAsJsonArray("docs_codes_fact")) {
            JsonElement id = doc.getAsJsonObject().get("id");
            if (id == null || id.isJsonNull() || find("id", id.getAsString()) == null) {
                throw new RequestError("Документ не найден: " + (id == null || id.isJsonNull() ? "без id" : id.getAsString()));
            }
        }
        for (JsonElement doc : request.getAsJsonArray("docs_codes_fact")) {
            List<String> codes = new ArrayList<>();
            for (JsonElement code : doc.getAsJsonObject().getAsJsonArray("codes_fact")) codes.add(code.getAsString());
            codesFact.put(doc.getAsJsonObject().get("id").getAsString(), codes);
        }
        return new JsonObject();
    }

    private JsonObject find(String field, String value) {
        for (JsonObject document : documents) {
            if (document.has(field) && document.get(field).getAsString().equals(value)) return document;
        }
        return null;
    }

    private void sendTsds(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<String[]> lines = new ArrayList<>();
        try {
            // Not namespace-aware: the app's envelope binds a prefix to the xmlns namespace, which
            // a namespace-aware parser refuses.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getDocumentElement();
            NodeList calls = root.getElementsByTagName("*");
            Element call = null;
            for (int i = 0; i < calls.getLength() && call == null; i++) {
                if (localName(calls.item(i)).equals("SendTSDS")) call = (Element) calls.item(i);
            }
            if (call == null) throw new IllegalArgumentException("Нет вызова SendTSDS");
            NodeList elements = call.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                String kiz = child(element, "kiz");
                if (kiz == null) continue;
                String pack = child(element, "pachage_name");
                if (kiz.isEmpty() || pack == null || pack.isEmpty()) {
                    throw new IllegalArgumentException("Строка без кода или имени пакета");
                }
                lines.add(new String[]{pack, kiz, child(element, "number_tsd"), child(element, "title_tsd")});
            }
            if (lines.isEmpty()) throw new IllegalArgumentException("Нет кодов");
        } catch (Exception e) {
            String message = e instanceof IllegalArgumentException ? e.getMessage() : "Неверный запрос: " + e.getMessage();
            System.out.println("SendTSDS fault: " + message);
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>"
                    + escape(message) + "</faultstring></SOAP-ENV:Fault>"));
            return;
        }
        for (String[] line : lines) {
            packs.computeIfAbsent(line[0], name -> new CopyOnWriteArrayList<>()).add(line[1]);
            packTerminals.put(line[0], line[2] + " " + line[3]);
            System.out.println("SendTSDS pack " + line[0] + " terminal " + line[2] + " (" + line[3] + "): " + line[1]);
        }
        send(exchange, 200, "text/xml; charset=utf-8", envelope("<NS1:SendTSDSResponse xmlns:NS1=\"urn:TSDIntf-ITSDGate\"><return>"
                + lines.size() + "</return></NS1:SendTSDSResponse>"));
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String child(Element element, String name) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && localName(node).equals(name)) return node.getTextContent();
        }
        return null;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
