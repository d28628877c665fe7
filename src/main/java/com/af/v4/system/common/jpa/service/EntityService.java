package com.af.v4.system.common.jpa.service;

import org.springframework.stereotype.Service;

/**
 * 实体服务
 */
@Service
public class EntityService {
}
