/*
 * Process-wide holder of the leaderboard text, empty at first, and of a status that is 0 at first
 * and set to 1 once a board arrives; its volatile fields make writes visible across threads.
 */
package com.apps.ems_brain.game;

class ScoreService {
    private static final ScoreService instance = new ScoreService();

    private volatile int status;
    private volatile String topList = "";

    static ScoreService getInstance() {
        return instance;
    }

    int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    String getTopList() {
        return topList;
    }

    void setTopList(String topList) {
        this.topList = topList;
    }
}
