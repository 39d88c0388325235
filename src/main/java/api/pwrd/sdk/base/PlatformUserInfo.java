/*
 * Holds one user's profile fields as a plain mutable record. The constructor calls clear, so every
 * string starts empty rather than null and both ints start at 0. fillData then sets only userId
 * and token and leaves the other fields unchanged.
 */
package api.pwrd.sdk.base;

public class PlatformUserInfo {

    // 用户ID
    public String userId;
    // 用户昵称
    public String nickName;
    // 用户名
    public String userName;
    // 用户头像
    public String avatar;
    // 用户的邮箱
    public String email;
    // 用户的电话
    public String phone;
    // 用户当前所玩的游戏
    public String game;
    // 用户积分
    public int credit;
    // 用户Token
    public String token;
    // SDK Type
    public int platform;

    public PlatformUserInfo(){
        clear();
    }

    public void clear(){
        this.userId="";
        this.nickName = "";
        this.userName = "";
        this.avatar = "";
        this.email ="";
        this.phone = "";
        this.game     = "";
        this.credit = 0;
        this.token = "";
        this.platform = 0;
    }

    public void fillData(String userId,String token){
        this.token = token;
        this.userId= userId;
    }

}
