/*
 * Mutable holder for one game-role report: server, role, gang, currency, friend and ranking data,
 * plus the kind of role event being reported. Callers fill it through setters and read it back
 * through getters; unset object fields stay null and numeric ones stay zero. Nested classes carry
 * the array entries. The ROLE enums pair each constant with a fixed integer code that getShip or
 * getType returns.
 */
package com.kwai.opensdk.allin.client.model;

import com.kwai.opensdk.allin.internal.enums.ReportDataType;

public class ReportModel {
  private String chapter;//所在关卡
  /**
   * Arrays are stored and returned by reference, so edits made to an array after setCoins,
   * setFriends or setRanks show up in this model.
   */
  private Coin[] coins;
  private Friend[] friends;
  private long gangId;
  private String gangName;

  private String gangTitle;
  private long gangTitleId;
  private Rank[] ranks;
  /**
   * Time values are plain longs taken as given; nothing here converts or checks them.
   */
  private long roleCreateTime;
  private String roleId;
  private String roleLevel;
  private long roleLevelUpTime;
  private String roleName;
  private long rolePower;
  private String roleProf;
  private long roleProfId;
  private String roleProfTitle;
  private long roleProfTitleId;
  private long roleScore;
  private ROLE.SEX roleSex;
  private String serverId;
  private String serverName;
  private String vip;
  /**
   * Which role event the report describes; null until setReportType is called.
   */
  private ROLE.STATE reportType;
  private ReportDataType type;

  public ReportModel() {
  }

  public String getChapter() {
    return this.chapter;
  }

  public Coin[] getCoins() {
    return this.coins;
  }

  public Friend[] getFriends() {
    return this.friends;
  }

  public long getGangId() {
    return this.gangId;
  }

  public String getGangName() {
    return this.gangName;
  }

  public String getGangTitle() {
    return this.gangTitle;
  }

  public long getGangTitleId() {
    return this.gangTitleId;
  }

  public Rank[] getRanks() {
    return this.ranks;
  }

  public ROLE.STATE getReportType() {
    return this.reportType;
  }

  public long getRoleCreateTime() {
    return this.roleCreateTime;
  }

  public String getRoleId() {
    return this.roleId;
  }

  public String getRoleLevel() {
    return this.roleLevel;
  }

  public long getRoleLevelUpTime() {
    return this.roleLevelUpTime;
  }

  public String getRoleName() {
    return this.roleName;
  }

  public long getRolePower() {
    return this.rolePower;
  }

  public String getRoleProf() {
    return this.roleProf;
  }

  public long getRoleProfId() {
    return this.roleProfId;
  }

  public String getRoleProfTitle() {
    return this.roleProfTitle;
  }

  public long getRoleProfTitleId() {
    return this.roleProfTitleId;
  }

  public long getRoleScore() {
    return this.roleScore;
  }

  public ROLE.SEX getRoleSex() {
    return this.roleSex;
  }

  public String getServerId() {
    return this.serverId;
  }

  public String getServerName() {
    return this.serverName;
  }

  public String getVip() {
    return this.vip;
  }

  public void setChapter(String chapter) {
    this.chapter = chapter;
  }

  public void setCoins(Coin[] coins) {
    this.coins = coins;
  }

  public void setFriends(Friend[] friends) {
    this.friends = friends;
  }

  public void setGangId(long gangId) {
    this.gangId = gangId;
  }

  public void setGangName(String gangName) {
    this.gangName = gangName;
  }

  public void setGangTitle(String gangTitle) {
    this.gangTitle = gangTitle;
  }

  public void setGangTitleId(long gangTitleId) {
    this.gangTitleId = gangTitleId;
  }

  public void setRanks(Rank[] ranks) {
    this.ranks = ranks;
  }

  public void setReportType(ROLE.STATE reportType) {
    this.reportType = reportType;
  }

  public void setRoleCreateTime(long roleCreateTime) {
    this.roleCreateTime = roleCreateTime;
  }

  public void setRoleId(String roleId) {
    this.roleId = roleId;
  }

  public void setRoleLevel(String roleLevel) {
    this.roleLevel = roleLevel;
  }

  public void setRoleLevelUpTime(long roleLevelUpTime) {
    this.roleLevelUpTime = roleLevelUpTime;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  public void setRolePower(long rolePower) {
    this.rolePower = rolePower;
  }

  public void setRoleProf(String roleProf) {
    this.roleProf = roleProf;
  }

  public void setRoleProfId(long roleProfId) {
    this.roleProfId = roleProfId;
  }

  public void setRoleProfTitle(String roleProfTitle) {
    this.roleProfTitle = roleProfTitle;
  }

  public void setRoleProfTitleId(long roleProfTitleId) {
    this.roleProfTitleId = roleProfTitleId;
  }

  /**
   * The int argument widens to the long field, so every int score is stored exactly.
   */
  public void setRoleScore(int roleScore) {
    this.roleScore = roleScore;
  }

  public void setRoleSex(ROLE.SEX roleSex) {
    this.roleSex = roleSex;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public void setVip(String vip) {
    this.vip = vip;
  }

  /**
   * Currency entry whose id, amount and display name are all set at construction and stay public
   * for direct access.
   */
  public static class Coin {
    public int coinId;
    public int coinNum;
    public String coinName;


    public Coin(int coinId, int coinNum, String coinName) {
      this.coinId = coinId;
      this.coinNum = coinNum;
      this.coinName = coinName;
    }

  }

  public static class Friend {

    /**
     * The relation kind of this friend; its numeric code comes from getShip.
     */
    public ROLE.RELATION nexusId;
    public long intimacy;
    public long roleId;


    public Friend(ROLE.RELATION nexusId, long intimacy, long roleId) {
      this.nexusId = nexusId;
      this.intimacy = intimacy;
      this.roleId = roleId;
    }
  }

  /**
   * Groups the enums used by reports; each enum stores its code in a field set by its constructor.
   */
  public static class ROLE {
    public enum RELATION {
      /**
       * Codes run from 0 to 5 in declaration order, so ENEMY.getShip() returns 4.
       */
      SPOUSE(0), SWORN(1), LOVERS(2), MENTORSHIP(3), ENEMY(4), OTHER(5);
      private final int ship;

      RELATION(int ship) {
        this.ship = ship;
      }

      public int getShip() {
        return ship;
      }
    }

    public enum SEX {
      /**
       * getType gives the code a report carries, for example MAN.getType() returns 1.
       */
      UNKNOWN(0), MAN(1), WOMEN(2);
      private final int type;

      SEX(int type) {
        this.type = type;
      }

      public int getType() {
        return type;
      }
    }

    public enum STATE {
      /**
       * getType returns the listed code, so LEVEL yields 2 and EXIT yields 3.
       */
      LOGIN(0), CREATE(1), LEVEL(2), EXIT(3);

      private int type;

      STATE(int type) {
        this.type = type;
      }

      public int getType() {
        return type;
      }
    }
  }

  /**
   * Ranking entry with no constructor; its fields start at 0 or null and are assigned directly.
   */
  public static class Rank {
    public long rankCoinId;
    public long rankCoinName;
    public long rankId;
    public String rankName;
    public long ranking;
  }

}
