/*
 * Sends a logic call to another service over HTTP and wraps its JSON answer in an R. The base
 * address is read from the system property remote.logic.url on every call, so it can be changed at
 * run time. The request URL is base/serviceName/logic/logicName, the params text is the POST body,
 * and source goes in a header.
 */
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * 远程logic服务，地址取系统属性 remote.logic.url
 */
@Service
public class RemoteLogicService {

    private final HttpClient client = HttpClient.newHttpClient();

    public R<Object> run(String serviceName, String logicName, String params, String source) {
        String base = System.getProperty("remote.logic.url", "http://localhost:8080");
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/" + serviceName + "/logic/" + logicName))
                .header("source", source).POST(HttpRequest.BodyPublishers.ofString(params)).build();
        try {
            JSONObject answer = new JSONObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
            // A missing code becomes 0 and a missing msg becomes null, so parseResponseJson throws
            // for any answer whose code is not 200.
            return new R<>(answer.optInt("code"), answer.optString("msg", null), answer.opt("data"));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt();
            return new R<>(500, "远程调用被中断", null);
        } catch (Exception e) {
            // Failures come back as code 500 instead of being thrown, and parseResponseJson turns
            // them into a ServiceException with this message.
            return new R<>(500, "远程调用失败: " + e, null);
        }
    }
}
