/*
 * Holds a saved control layout for Gson, with every field marked @Expose so it is kept when Gson
 * excludes unannotated fields. It stores the button entries in list_data and the screen height and
 * width. It also stores two joystick groups, joyl_ and joyr_, each with the rectangle edges, size,
 * centre, radii and committed scale that mirror UserJoystick's fields.
 */
package kr.co.tordevex.myps2.controlsmy;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class UserSaveData {
	@Expose
	public ArrayList<UserSaveDefine>list_data = new ArrayList<UserSaveDefine>();
	@Expose
	public int sheight = 0;
	@Expose
	public int swidth = 0;
	@Expose
	public float joyl_scale_factor = 1.0f;
	@Expose
	public int joyl_height = 1;
	@Expose
	public int joyl_width = 1;
	@Expose
	public int joyl_bottom = 0;
	@Expose
	public int joyl_right = 0;
	@Expose
	public int joyl_top = 0;
	@Expose
	public int joyl_left = 0;	
	@Expose
	public float joyl_center_y = 0.0f;
	@Expose
	public float joyl_center_x = 0.0f;
	@Expose
	public float joyl_move_radius = 1.0f;
	@Expose
	public float joyl_back_radius = 1.0f;
	// right
	@Expose
	public float joyr_scale_factor = 1.0f;
	@Expose
	public int joyr_height = 1;
	@Expose
	public int joyr_width = 1;
	@Expose
	public int joyr_bottom = 0;
	@Expose
	public int joyr_right = 0;
	@Expose
	public int joyr_top = 0;
	@Expose
	public int joyr_left = 0;	
	@Expose
	public float joyr_center_y = 0.0f;
	@Expose
	public float joyr_center_x = 0.0f;
	@Expose
	public float joyr_move_radius = 1.0f;
	@Expose
	public float joyr_back_radius = 1.0f;
}
