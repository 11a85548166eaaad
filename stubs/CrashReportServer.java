// Stand-in for the crash report server: "java stubs/CrashReportServer.java PORT" listens on 127.0.0.1 and prints each report POSTed to /exceptions.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class CrashReportServer {
	public static void main(String[] args) throws Exception {
		AtomicInteger reports = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/exceptions", exchange -> {
			// The form holds one field, exceptionModelJson.
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("AppKey: " + exchange.getRequestHeaders().getFirst("AppKey"));
			System.out.println(URLDecoder.decode(form.replaceFirst("^exceptionModelJson=", ""), StandardCharsets.UTF_8));
			byte[] answer = (reports.incrementAndGet() + " reports received").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("Crash report server stand-in listening on 127.0.0.1:" + args[0]);
	}
}
