/*
 * config is null when the body has no "config" object.
 */
package com.beltador.gamelib.model.bean;

/**
 * The client-config answer: {"ret","msg","config":{ServerConfig}}.
 */
public class ConfigResult extends BaseSvrResult {
    public ServerConfig config;

    public ServerConfig getConfig() {
        return config;
    }
}
