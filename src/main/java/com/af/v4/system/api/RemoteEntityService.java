package com.af.v4.system.api;

import org.springframework.stereotype.Service;

/**
 * 远程实体服务
 */
@Service
public class RemoteEntityService {
}
