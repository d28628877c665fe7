/*
 * Runs an expression through LogicService in a new transaction. REQUIRES_NEW suspends any
 * transaction the caller has open, and any exception rolls the new one back. This only takes
 * effect when the call goes through the Spring proxy.
 */
package com.af.v4.system.common.logic.service;

import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 新事务中执行logic
 */
@Service
@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
public class LogicNewTranService {

    private final LogicService logicService;

    public LogicNewTranService(@Lazy LogicService logicService) {
        this.logicService = logicService;
    }

    public Object runNewTranExpression(String source, Map<String, Object> params) {
        return logicService.runExpression(source, params);
    }
}
