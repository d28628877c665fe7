package com.af.v4.system.common.jpa.service;

import org.springframework.stereotype.Service;

/**
 * SQL服务
 */
@Service
public class SqlService {
}
