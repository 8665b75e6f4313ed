/*
 * A plain holder for a user's game id, name and avatar, with getters and setters and no checks.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * The user profile the SDK server answers for a logged-in game id.
 */
public class User {
    private String gameId;
    private String name;
    private String avatar;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        // Every field is quoted, so a null one prints as 'null', e.g. User{gameId='7',
        // name='null', avatar='null'}.
        return "User{gameId='" + gameId + "', name='" + name + "', avatar='" + avatar + "'}";
    }
}
