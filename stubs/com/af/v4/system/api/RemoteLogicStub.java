// 替身：代替系统中的另一个服务（远程logic服务），只用于测试 remoteRun。
// 在本机回环地址的空闲端口上应答 POST /<服务名>/logic/<logic名>，用给定的 LogicService 执行该 logic。
package com.af.v4.system.api;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.logic.service.LogicService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 远程logic服务替身
 */
public class RemoteLogicStub implements AutoCloseable {

    private final HttpServer server;

    public RemoteLogicStub(LogicService logicService) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String logicName = exchange.getRequestURI().getPath().split("/")[3];
            JSONObject answer = new JSONObject();
            try {
                String params = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer.put("code", 200).put("data", logicService.run(logicName, params));
            } catch (ServiceException e) {
                answer.put("code", 500).put("msg", e.getMessage());
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
