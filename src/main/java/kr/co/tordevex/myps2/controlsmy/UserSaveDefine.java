/*
 * One saved on-screen control for Gson: a toggle flag, two ids, a committed scale, and rectangle
 * edges and size, all marked @Expose.
 */
package kr.co.tordevex.myps2.controlsmy;

import com.google.gson.annotations.Expose;

public class UserSaveDefine {
	@Expose
	public boolean toggle = false;
	@Expose
	public int vec_id = 0;
	@Expose
	public int key_id = 0;
	@Expose
	public float scale_factor = 1.0f;
	@Expose
	public int height = 1;
	@Expose
	public int width = 1;
	@Expose
	public int bottom = 0;
	@Expose
	public int right = 0;
	@Expose
	public int top = 0;
	@Expose
	public int left = 0;
}
