package com.ixtenix.talkingfriends.jinke;

import org.litepal.crud.LitePalSupport;

/**
 * One recorded amount of play time (seconds) or money (hundredths) for an openid on a day
 * (yyyyMMdd). Saved by LitePal in table limitbean, columns date, gametime, money and openid.
 */
public class LimitBean extends LitePalSupport {
    private String date;
    private int gameTime;
    private int money;
    private String openId;

    public void setDate(String date) {
        this.date = date;
    }

    public void setGameTime(int gameTime) {
        this.gameTime = gameTime;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
