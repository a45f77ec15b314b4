package com.soltevo.jalil_palermo;

/**
 * The soundboards' player: AudioService under its own actions, with player type 1. The soundboards
 * bind it and send it the actions that it hands out.
 */
public class SoundboardService extends AudioService {

    @Override
    public void onCreate() {
        super.onCreate();
        playerType = 1;
    }

    @Override
    protected String getActionPrefix() {
        return PREFIX + "soundboard.action.";
    }
}
