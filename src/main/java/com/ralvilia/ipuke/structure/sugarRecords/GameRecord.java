/*
 * Stored result of one game: its date as a long, the winner's colour as an int and a free-form
 * data string.
 */
package com.ralvilia.ipuke.structure.sugarRecords;

import com.orm.dsl.Column;
import com.orm.dsl.Table;

@Table(name="game_record")
public class GameRecord {
	
	@Column(name = "game_date")
	public long gameDate;
	
	@Column(name = "winner_color")
	public int winnerColor;

	@Column(name = "data")
	public String data;
	
	Long id = null;
	
}
