package com.af.v4.system.common.gpt.service;

import org.springframework.stereotype.Service;

/**
 * 提示词服务
 */
@Service
public class PromptService {
}
