import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.StringList;
import processing.data.XML;
import processing.event.MouseEvent;

public class WorldTradeAtlas1870_2013 extends PApplet {
  
	int year; //Study years [1870-2013]																																																													   
	ArrayList<Country> countries; //Countries of the current year																																																				   															   
	XML dataxml; //Holds all the information (year, code, name, gdp , trade, location).																												                     
	float pi; // Pi = 3.14159																					  						                                                                                            		
	float xc; // x-coord of the center of the canvas																																			                             
	float yc; // y-coord of the center of the canvas                              																																                       
	float sc; // Radius of the graph																																				                     
	float sf; // scale factor (for full screen purposes)
	float sidem; //margin for tBox
	float yshift;
  
	//Everything related to movement of time:																																																												                
	float t; //time
	float told; //oldtime
	float v; //current speed (time)
	float vold; //old speed
	float textrange; //0.7125
	boolean ranging; 
	boolean running;
	boolean tradeInfo;
	boolean gdpInfo;
	boolean communities; //draw commmunities
	boolean timeScrolling;
	
	//Keeping track of user marks:                                                                                   			                   
	StringList marked; //Clicked and connected
	StringList nmarked; //neighbours of only those that are clicked
	StringList markedClean; //marked countries present in the current year
	StringList hidden; //clicked to hide
	 
	StringList allCountries; //Used to draw the names of the countries on the cList
	  
	//Color calling:                                                                                                                 
	int text; //main text color
	int nodes; //color of the nodes
	int per; //perimeter
	int links; //links
	int back; //background
	int markedc;//color of marked nodes
	int nmarkedc;//color of n1,n2 etc.
	
	Bar timeBar;
	CountryList cList;
	ToolBox tBox;

	public void setup() {
		//scale and size:                                                                                                                              		
		surface.setResizable(true);
		sf = 1.0f; //scaling factor, ex: 1.25f
		sidem = 40;
		yshift = 40;
		dataxml = loadXML("./data/data.xml"); //Loads data from a xml file

		// The centre stays at (365, 365) in design units. Window size is handled by sf in
		// reScale() instead.
		xc = sidem+325; //Center of the graph + margin
		yc = yshift+325; //Center + shift
		// 308.75 is 0.95 × 325, with 325 being half of the 650 px outer circle.
		sc = 308.75f;

		t = 1870.0f;
		told = 0.0f;
		v = 0.0f;
		vold = 0.01f;
		running = false;

		pi = 4.0f * atan(1.0f);

		//Color calling:                                                                                                                 
		text = color(255);  //White
		nodes = color(243, 160, 64); //Orange
		per = color(0, 153, 173); //Blue - #0099AD
		links = color(102); //Gray 
		back = color(51); //Darker gray
		markedc = color(200, 50, 50); //Dark red
		nmarkedc = color(50, 50, 100); //Dark blue


		//Marking things:                                                                                              			                   
		marked = new StringList();
		nmarked = new StringList();
		hidden = new StringList();

		//Tools:                                                                                                       			                   
		textrange = 0.7125f;
		ranging = false;
		//Markers and switches
		tradeInfo = false;
		gdpInfo = false;
		communities = true;

		timeScrolling = false;

		rectMode(CENTER);
		timeBar = new Bar();
		cList = new CountryList();
		tBox = new ToolBox();


		allCountries = new StringList();
		//Search for countries in years
		for (year=1870; year <= 2013; year++) {
			// Entries have the form "code name,id" and are kept once per exact string. The list
			// reads the id back from after the comma.
			for (XML s : dataxml.getChild("y"+str(year)).getChildren()) {
				// Removes every 'c' in the node name, leaving the numeric id that parseInt relies
				// on.
				String id = s.getName().replace("c", "");
				String name = s.getString("name");
				String code = s.getString("code");
				String entry = code + " " + name + "," + id; 
				if (!allCountries.hasValue(entry)) {
					allCountries.append(entry);
				}
			}
		}
		// Sorting the full string orders the list by country code first.
		allCountries.sort();
		mouseX=0;
		mouseY=0;
	}


	//****************************************DRAW*************************************************                        		                   
	public void draw() {
		reScale();
		scale(sf);
		year = floor(t);
		background(0);
		stroke(0);
		fill(per);
		ellipse(xc, yc, 650, 650);
		fill(back);
		ellipse(xc, yc, 2 *sc, 2*sc);
		//Draw an empty cake
		int i;
		// Spokes every 30 degrees run from the inner radius sc out to the 325 px rim.
		for (i=0; i < 360; i+=30) {
			line(xc+sc*cos(i*2*pi/360), yc+sc*sin(i*2*pi/360), xc+(650*cos(i*2*pi/360))/2, yc+(650*sin(i*2*pi/360))/2);
		}    

		//Bar with advanced options: back of war, users years, write messages
		timeBar.Draw();

		fill(255);
		textAlign(CENTER, CENTER);
		textSize(30);
		// This shows for 1914–1919 and 1939–1947 only. The year's nodes are still drawn
		// underneath.
		if ( year > 1913 && year < 1920) {  
			text("No data available \n due to WWI", xc, yc-20);
		} 
		else if (year > 1938 && year < 1948) {
			text("No data available \n due to WWII", xc, yc-20);
		}
		//Country objects are rebuilt every year                                                                                                                                                                 
		if (floor(t) != told) {
			countries = new ArrayList<Country>();
			i = 0;
			markedClean = new StringList();
			for (XML s : dataxml.getChild("y"+str(year)).getChildren()) {
				String c1 = s.getName().replace("c", "");
				countries.add(new Country(c1));
				// The position in the countries list is written back into the year's XML node.
				// Every later lookup from a country id to its Country object reads this "index",
				// so it is only valid for the year that was last rebuilt.
				s.setInt("index", i);
				i++;
				if (marked.hasValue(c1)) {
					markedClean.append(c1);
				}
			}
			told = floor(t);
			// nMark must run after markedClean is rebuilt, since it reads this year's neighbour
			// lists.
			nMark();
		}                                                                                                               																																					    
		for (XML s : dataxml.getChild("y"+str(year)).getChildren()) {
			i = s.getInt("index");
			countries.get(i).update();
		}

		//Lines and perimeters
		//Connections of unmarked nodes with all their neighbours (n)
		stroke(links);
		for (XML s : dataxml.getChild("y"+str(year)).getChildren()) {
			String c1 = s.getName().replace("c", "");
			i = s.getInt("index");
			String[] nlist = s.getString("neighbs").split(","); //get list of neighbours
			if (!markedClean.hasValue(c1) && !hidden.hasValue(c1)) {
				for (String c2 : nlist) {
					// Lines are drawn only from the numerically lower id. A pair that lists each
					// other gets one line, not two. Marked and hidden ends are skipped here and
					// handled by the next loop.
					if (!markedClean.hasValue(c2) && !hidden.hasValue(c2) && PApplet.parseInt(c1)<PApplet.parseInt(c2)) {
						int j = dataxml.getChild("y"+str(year)).getChild("c"+c2).getInt("index");
						line(countries.get(i).getX(), countries.get(i).getY(), countries.get(j).getX(), countries.get(j).getY());
					}
				}
			}
		}

		//Connections of marked nodes with their neighbours
		stroke(per);
		for (String c1 : markedClean) {
			i = dataxml.getChild("y"+str(year)).getChild("c"+c1).getInt("index");
			String[] nlist = dataxml.getChild("y"+str(year)).getChild("c"+c1).getString("neighbs").split(",");
			for (String c2 : nlist) {
				int j = dataxml.getChild("y"+str(year)).getChild("c"+c2).getInt("index");
				// Lines from a marked country go to every visible neighbour. When both ends are
				// marked, only the lower id draws, so the line is not drawn twice.
				if ( (!markedClean.hasValue(c2) || PApplet.parseInt(c1)<PApplet.parseInt(c2)) && !hidden.hasValue(c2)) {
					line(countries.get(i).getX(), countries.get(i).getY(), countries.get(j).getX(), countries.get(j).getY());
				}
			}
		}

		//Draw nodes
		//Unmarked
		for (i = 0; i<countries.size (); i++) {
			if (!markedClean.hasValue(countries.get(i).getID())) {
				countries.get(i).Draw();
			} 
		}
		//Marked
		for (String c1 : markedClean) {
			i = dataxml.getChild("y"+str(year)).getChild("c"+c1).getInt("index");
			countries.get(i).Draw();
		}

		//Trade values
		if (tradeInfo) {
			stroke(per);
			textAlign(CENTER, CENTER);
			//Connections of marked nodes with other marked nodes.
			for (String c1 : markedClean) { 
				i = dataxml.getChild("y"+str(year)).getChild("c"+c1).getInt("index");
				String[] nlist = dataxml.getChild("y"+str(year)).getChild("c"+c1).getString("neighbs").split(",");
				String[] wlist = dataxml.getChild("y"+str(year)).getChild("c"+c1).getString("weights").split(",");
				for (String c2 : nlist) {
					int j = dataxml.getChild("y"+str(year)).getChild("c"+c2).getInt("index");
					if (markedClean.hasValue(c2) && PApplet.parseInt(c1)<PApplet.parseInt(c2)) {
						textSize(12);
						// weights is read in step with neighbs. The weight at position k belongs
						// to the neighbour at position k.
						for (int k=0; k<nlist.length; k++) {
							if (PApplet.parseInt(nlist[k])==PApplet.parseInt(c2)) {
								fill(back);
								// The label box is 10 px wide per character of the weight string.
								rect(0.5f*(countries.get(i).getX()+countries.get(j).getX()), 0.5f*(countries.get(i).getY()+countries.get(j).getY()), 10*wlist[k].length(), 20, 5);
								fill(text);
								text(wlist[k], 0.5f*(countries.get(i).getX()+countries.get(j).getX()), 0.5f*(countries.get(i).getY()+countries.get(j).getY()));
							}
						}
					}
				}
			}
		}


		//Draw a halo
		//(tool) 
		if (ranging) {
			stroke(per); 
			// textrange is the halo radius as a fraction of sc, limited to 0..1. Country.Draw
			// labels every node whose r is below it.
			textrange = constrain(dist(xc, yc, mouseX/sf, mouseY/sf)/sc, 0, 1);
			fill(255, 20);
			ellipse(xc, yc, 2*textrange*sc, 2*textrange*sc);
		} 


		//Time passes                                                             				                   
		t = constrain(t+v, 1870, 2013);
		if ( PApplet.parseInt(t)==2013 && running) {
			vold = v;
			v = 0.0f;
			running = false;
		}

		//////////////////////////////////////////
		//Handle boxes
		cList.DrawButton();
		if (cList.IsOpen()) {
			cList.Draw();
		}
		tBox.DrawButton();
		if (tBox.IsOpen()) {
			tBox.Draw();
		}
	}



	//****************************************INPUTS*************************************************                                   		                   

	public void keyPressed() {
		//***** Keystrokes/triggers ********
		if (key == '+') { 
			SpeedUp();
		} else if (key == '-') { 
			SpeedDown();
		} else if (key == ' ') {
			PlayPause();
		} else if (key == 't'||key=='T') {
			ToggleTradeInfo();
		} else if (key == 'g'||key=='G') {
			ToggleGdpInfo();
		} else if (key == 'c'||key=='C') {
			ToggleCommunities();
		} else if (key == 'r'||key=='R') {
			// R runs setup() again, which reloads the data and clears marks, hidden countries and
			// speed.
			setup();
		} else if (key == CODED) {
			if (keyCode == RIGHT) {
				YearForward();
			} else if (keyCode == LEFT) {
				YearBackward();
			} else if (keyCode == DOWN && cList.IsOpen()) {
				cList.ScrollDown();
			} else if (keyCode == UP && cList.IsOpen()) {
				cList.ScrollUp();
			}
		}
	}


	public void mousePressed() {
		if (mouseButton == LEFT) {

			// A left click ends ranging, so textrange keeps the last halo size.
			if (ranging) {
				ranging = false;
			}
			boolean change = false;
			for (int i=0; i<countries.size (); i++) {
				String id = countries.get(i).getID();
				// A click cycles the country: unmarked → marked, marked → hidden, hidden →
				// unmarked.
				if (countries.get(i).mouseOnCountry()) {
					change = true;
					if (marked.hasValue(id) && !hidden.hasValue(id) ) {
						for (int j=0; j<marked.size (); j++) {
							if (PApplet.parseInt(marked.get(j)) == PApplet.parseInt(id)) {
								marked.remove(j);
							}
						}
						if (markedClean.hasValue(id)) {
							for (int j=0; j<markedClean.size (); j++) {
								if (PApplet.parseInt(markedClean.get(j)) == PApplet.parseInt(id)) {
									markedClean.remove(j);
								}
							}
						}
						hidden.append(id);
					} else if (!marked.hasValue(id) && !hidden.hasValue(id)) {
						marked.append(id);
						markedClean.append(id);
					} else if (!marked.hasValue(id) && hidden.hasValue(id)) {
						for (int j=0; j<hidden.size (); j++) {
							if (PApplet.parseInt(hidden.get(j)) == PApplet.parseInt(id)) {
								hidden.remove(j);
							}
						}
					}
				}
			}
			if (change) {
				nMark();
			}
		} else if (mouseButton == RIGHT) {
			//Toggle ranging based on mouseclick
			if (dist(mouseX/sf, mouseY/sf, xc, yc) < sc) {
				// Right click toggles the halo only inside the inner disk.
				ranging = !ranging;
			}
		}
		// Bar clicks are checked for any mouse button. Dragging then keeps updating the year
		// through mouseDragged.
		if (timeBar.mouseOnBar()) {
			timeBar.gotoYear();
			timeScrolling = true;
		}
		if (cList.IsOpen() && cList.IsOnScrollBar()) {
			cList.ActivateMouseScrolling();
		}
		cList.OpenClose();
	}

	public void mouseDragged() {
		if (timeScrolling) {
			timeBar.gotoYear();
		}
	}

	public void mouseReleased() {
		if (timeScrolling) {
			timeScrolling = false;
		}
		if (cList.IsScrolling()) {
			cList.DeactivateMouseScrolling();
		}
	}

	//nMark: Calculates the nmarked countries
	public void nMark() {
		// nmarked may hold duplicates, and it includes marked countries that neighbour each other.
		nmarked = new StringList();
		for (String c1 : markedClean) {
			for (String c2 : dataxml.getChild("y"+str(year)).getChild("c"+c1).getString("neighbs").split(",")) {
				nmarked.append(c2);
			}
		}
	}

	//mouseClicked: Acts when the mouse is clicked
	public void mouseClicked() {
		if (cList.IsOpen()) {
			cList.Mark();
		}
		if (tBox.IsOpen()) {
			tBox.Act();
		}
	}


	//mouseWheel: Acts when mouse wheel moves
	public void mouseWheel(MouseEvent event) {
		// Only single wheel notches (±1) scroll the list.
		int e = event.getCount();
		if (e ==1 && cList.IsOpen()) {
			cList.ScrollDown();
		} else if (e==-1 && cList.IsOpen()) {
			cList.ScrollUp();
		}
	}




	//**************************************FUNCTIONS***********************************************                             		                   

	//Class Country
	class Country {
		float x, y, r, side; //X-coord, Y-coord, Radius, DofN length
		String gdp, id, code, name; //ID (for connecting to XML file), country abbreviation
		boolean hasnext; //true if in the next year, false if not
		int community; //color

		//Constructor
		Country(String c) {
			id = c; //Set the "c" attribute as the object's ID
			//Set country's code 
			code = dataxml.getChild("y"+str(year)).getChild("c"+id).getString("code");
			name = dataxml.getChild("y"+str(year)).getChild("c"+id).getString("name");
			//Set country's gdp
			gdp = dataxml.getChild("y"+str(year)).getChild("c"+id).getString("gdp");
			//Set country's X,Y coords
			r = 0.95f*dataxml.getChild("y"+str(year)).getChild("c"+id).getFloat("r");
			//Split the rgb values and parse them as floats for community color
			String[] colorArray = dataxml.getChild("y"+str(year)).getChild("c"+id).getString("color").split(",");
			// The color attribute holds three comma-separated numbers: red, green and blue.
			community = color(parseFloat(colorArray[0]),parseFloat(colorArray[1]), parseFloat(colorArray[2]));
			float th  = dataxml.getChild("y"+str(year)).getChild("c"+id).getFloat("th");
			x = sc*r*cos(th)+xc;
			y = sc*r*sin(th)+yc;
			//Set the side of the country block as a function of #neighbors
			side = sc*0.015f*log(dataxml.getChild("y"+str(year)).getChild("c"+id).getString("neighbs").split(",").length+2);
			//For interpolation:
			boolean nextyear = false;
			for (XML yearxml : dataxml.getChildren()) {
				if (PApplet.parseInt(yearxml.getName().replace("y", "")) == year+1) {
					nextyear = true;
				}
			}
			hasnext = false;
			if (nextyear) {
				// hasnext is true only if the same id also appears in the next year. Otherwise
				// update() leaves the node where the constructor put it. In 2013 there is no next
				// year, so nothing moves.
				for (XML s : dataxml.getChild("y"+str(year+1)).getChildren()) {
					if (PApplet.parseInt(s.getName().replace("c", "")) == PApplet.parseInt(id)) {
						hasnext = true;
					}
				}
			}
		}

		public void update() {
			//"If 't' lies in between the period of availability of data..."
			if (hasnext) {
				float r1 = 0.95f*dataxml.getChild("y"+str(year)).getChild("c"+id).getFloat("r");
				float th1 = dataxml.getChild("y"+str(year)).getChild("c"+id).getFloat("th");
				float r2 = 0.95f*dataxml.getChild("y"+str(year+1)).getChild("c"+id).getFloat("r");
				float th2  = dataxml.getChild("y"+str(year+1)).getChild("c"+id).getFloat("th");
				// dt is the fraction of the year already passed. Example: t = 1900.25 gives dt =
				// 0.25, so r moves a quarter of the way toward next year's value.
				float dt = t-floor(t);
				r = r1+(r2-r1)*dt;
				//Angles are rotating so they have to be corrected by a factor of +2pi or -2pi so they are (nominally) continuous.
				float inc = th2-th1; //initial angular increment
				// Wraps the angle change into [-pi, pi] so the node turns the short way. Example:
				// th1 = 3.0, th2 = -3.0 gives inc = -6.0, which becomes about 0.283.
				if (inc < -pi) {
					inc = inc + 2*pi;
				} else if (inc > pi) {
					inc = inc - 2*pi;
				}
				float th = th1+inc*dt; //interpolated angle
				x = sc*r*cos(th)+xc;
				y = sc*r*sin(th)+yc;
			}
		}

		public void Draw() {
			if (markedClean.hasValue(id)) {
				//Drawn only if user selects to do so
				if (gdpInfo) {
					stroke ( markedc );
					fill(back);
					rect(x, y - side/2 - 15, 10*gdp.length(), 20, 5);
					textSize(12);
					fill(text);
					textAlign( CENTER, CENTER);
					text(gdp, x, y- side/2 - 15);
				}
				fill(markedc);
			} else if (nmarked.hasValue(id) && !hidden.hasValue(id)) {
				fill(per);
			} else if (communities && !hidden.hasValue(id)) {
				fill(community);
			} else if(hidden.hasValue(id)) {
				fill(0,0);
			} else if (!hidden.hasValue(id)) {
				fill(nodes);
			} 
			stroke(0);
			rect(x, y, side, side);
			// && binds tighter than ||. Hovering the node or its list row shows the label even for
			// hidden countries.
			if ((r < textrange || markedClean.hasValue(id) || nmarked.hasValue(id)) && !hidden.hasValue(id) || mouseOnCountry() || cList.IsOnThis(id) ) {
				fill(text);
				// Label size is 3·ln(neighbours) + 10. Example: 1 neighbour gives size 10.
				textSize(3*log(dataxml.getChild("y"+str(year)).getChild("c"+id).getString("neighbs").split(",").length)+10);
				textAlign(LEFT, CENTER);
				if(!cList.IsOnThis(id) && !mouseOnCountry()) {
				text(code, x+side, y);
				} else {
					fill(markedc);
					textSize(3*log(dataxml.getChild("y"+str(year)).getChild("c"+id).getString("neighbs").split(",").length)+15);
					text(code+" "+name, x+side, y);
				}
			}
		}

		public float getX() {
			return x;
		}
		public float getY() {
			return y;
		}
		public String getID() {
			return id;
		}
		public float getSide() {
			return side;
		}
		public int getCommunity() {
			return community;
		}
		//mouseOnCountry: Returns true if the user's cursor is on the country's node
		public boolean mouseOnCountry() {
			boolean IsIt = false;
			// The mouse position is divided by sf because everything is drawn under scale(sf).
			if ( mouseX/sf>(x-side/2) && mouseX/sf<(x+side/2) && mouseY/sf>(y-side/2) && mouseY/sf<(y+side/2) ) {
				IsIt = true;
			}
			return IsIt;
		}
	}

	
	
  class CountryList {
  	float xOpen,yOpen;
  	float xWidth, yScroll, scrollHeight;
  	float bWidth = 30f;
  	boolean open, yScrolling;

  	CountryList() {
  		xOpen = sidem;
  		yOpen = yshift+650+yshift+20+5;
      xWidth = xc+650/2+sidem;
      yScroll = 0f;
      scrollHeight = 20;
  		open = false;
  		yScrolling = false;
  	}

  	//Function OpenClose: Opens or closes cList 
  	public void OpenClose() {
  		if (mouseX/sf>xOpen && mouseX/sf<(xOpen+bWidth) 
  			&& mouseY/sf>yOpen && mouseY/sf < (yOpen+bWidth)) {
  			open = !open;
  		}
  	}

  	public void Draw() {
  		if (yScrolling) {
  			// Dragging maps the pointer's height over the 786 px view to a scroll offset from 0 to
  			// 15 px × rows − 786.
  			yScroll = constrain(map(mouseY/sf, 3+scrollHeight/2, 786-scrollHeight/2-4, 0, 15*allCountries.size()-786), 0, 15*allCountries.size()-786);
  		}
      stroke(text);
  		fill(back);
  		rectMode(CORNERS);
  		rect(xWidth,0,984,785);
  		textSize(13);
  		fill(text);
  		textAlign(LEFT, TOP);
  		stroke(0);
  		rectMode(CORNER);
  		for (int i = 0; i<allCountries.size (); i++) {
  			String name = allCountries.get(i).split(",")[0];
  			String id = allCountries.get(i).split(",")[1];
  			int transp = 150;
  			int commcolor = color(0);
  			//Take transparency and color values out of the country object if it's a country
  			for (int j=0; j<countries.size (); j++) {
  				// A list entry is opaque only if the country exists this year. Otherwise it is
  				// drawn at alpha 150.
  				if (countries.get(j).getID().equals(id)) {
  					if (communities) {
  						commcolor = countries.get(j).getCommunity();
  					}
  					transp = 255; //if the country exists in that particular year [opaque]
  				}
  			}
  			//Rectangle aesthetics
  			if (marked.hasValue(id)) {
  				fill(markedc, transp);
  			} else if ( nmarked.hasValue(id) && !hidden.hasValue(id)) {
  				fill(per, transp);
  			} else if (hidden.hasValue(id)) {
  				fill(0, 0);
  			} else if (transp == 255 && communities) {
  				fill(commcolor);
  			} else {
  				fill(nodes, transp);
  			}
  			rect(xWidth+5, i*15-yScroll+1, 12, 12);
  			//Text aesthetics
  			fill(text, transp);
  			//Highlight countries when pointing at them with the cursor
  			if (IsOnThis(id) || transp == 255 && //If the cursor points at the current country's name
  				countries.get(dataxml.getChild("y"+str(year)).getChild("c"+id).getInt("index")).mouseOnCountry()) { //or if the cursor is on a node 
  					fill(markedc,transp); //Then highlight it
  			} 
  			text(name, xWidth + 12 + 10, i*15 - yScroll);
  		}
  		rectMode(CORNER);
      if (IsOnScrollBar()) {
      	fill(per);
        stroke(per);
      } else {
  		  fill(text);
  		  stroke(text);
      }
      // The scrollbar thumb is placed in proportion to yScroll across the same scroll range.
      rect(975,map(yScroll,0,15*allCountries.size()-786,3,786-scrollHeight-4),6,scrollHeight);
  		stroke(text);
  		fill(0, 0);
  		rectMode(CORNERS);
  		rect(xWidth,0,984,785);
      stroke(0);
      fill(0);
      // A black fill below the list covers rows scrolled past the 786 px view.
      rect(xWidth, 786, 985, height/sf);
  	}

  	public void DrawButton() {
  		rectMode(CORNER);
  		if (!open) {
  			stroke(text);
  		} else {
  			stroke(nodes);
  		}
  		fill(0);
  		rect(xOpen,yOpen,bWidth,bWidth);
  		textAlign(CENTER, CENTER);
  		if (!open) {
  			fill(text);
  		} else {
  			fill(nodes);
  		}
  		textSize(bWidth*0.8f);
  		text("cL", xOpen+bWidth/2, yOpen+bWidth/2-3);
  		if (mouseY/sf > yOpen && mouseY/sf < (yOpen+bWidth)
  			&& mouseX/sf > xOpen && mouseX/sf < (xOpen+bWidth)) {
  			textAlign(LEFT, BOTTOM);
  			textSize(15);
  			fill(text);
  			text("Country list", xOpen, yOpen+bWidth+20);
  		}
  	}

  	public boolean IsOpen() {
  		return open;
  	}

    public void ScrollDown() {
    	yScroll = constrain(yScroll+60, 0, 15*allCountries.size()-786);
    }
    
    public void ScrollUp() {
    	yScroll = constrain(yScroll-60, 0, 15*allCountries.size()-786);
    }
    
    public void Mark() {
    	if (mouseX/sf>xWidth && mouseX/sf <= 975
    	&& mouseY/sf < 786 
    	&& !IsOnScrollBar() ){
        // Row i spans 15 px from i*15-yScroll. Example: mouseY/sf = 100 and
        // yScroll = 60 give floor(160/15) = row 10.
        int i = floor((mouseY/sf+yScroll)/15); //transform mouse position to the right country list item index
        String id = allCountries.get(i).split(",")[1];
        if (marked.hasValue(id) && !hidden.hasValue(id)) {
          for (int j=0; j<marked.size (); j++) {
            if (PApplet.parseInt(marked.get(j)) == PApplet.parseInt(id)) {
              marked.remove(j);
            }
          }
          hidden.append(id);
        } else if (!marked.hasValue(id) && !hidden.hasValue(id)) {
          marked.append(id);
        } else if (!marked.hasValue(id) && hidden.hasValue(id)) {
          for (int j=0; j<hidden.size (); j++) {
            if (PApplet.parseInt(hidden.get(j)) == PApplet.parseInt(id)) {
              hidden.remove(j);
            }
          }
        }
        // The list can mark countries that are absent in the current year. markedClean is
        // therefore rebuilt from this year's nodes only.
        markedClean = new StringList();
        for (XML s : dataxml.getChild("y"+str(year)).getChildren()) {
          String c1 = s.getName().replace("c", "");
          if (marked.hasValue(c1)) {
            markedClean.append(c1);
          }
        }
    	}
      nMark();
    } 
    
    public boolean IsOnThis(String c) {
	  boolean IsIt = false;
    	if (mouseX/sf>xWidth && mouseX/sf <= 975
    	&& mouseY/sf < 786 
        && mouseX/sf < 975 
        && IsOpen()){
    		// The row is clamped so a pointer below the last entry still gives a valid list index.
    		int i = constrain(floor((mouseY/sf+yScroll)/15),0,allCountries.size()-1); //transform mouse position to the right country list item index
        	String id = allCountries.get(i).split(",")[1];
        	IsIt = id.equals(c);
		}
	  return IsIt;
    }
    
    public boolean IsOnScrollBar() {
      if (mouseX/sf > 975 && mouseX/sf < 985
          && mouseY/sf < 785 && mouseY/sf > 0) {
        return true;
      } else {
        return false;
      }
    }
    
    public void ActivateMouseScrolling() {
      yScrolling = true;
    }
    public void DeactivateMouseScrolling() {
      yScrolling = false;
    }
    public boolean IsScrolling() {
      return yScrolling;
    }
  }

  	class ToolBox {
  		float xOpen,yOpen;
  		float xWidth, yHeight, bMargin, bSide, bWidth, xOff;
  		boolean open;
      	String[] labels, icons;
  		int nButtons = 9;

  		ToolBox() {
  			bWidth = 30;
  			bMargin = 0;
  			bSide = bWidth;
  			yHeight = nButtons*(bSide+bMargin)+bMargin;
  			xWidth = bSide +2*bMargin;
  			xOpen = sidem+bWidth+5;
  			yOpen = yshift+650+yshift+20+5;
  			xOff = xOpen - sidem - bSide + 2*bMargin;
  			open = true;
            labels = new String[0];
            labels = append(labels, "Play/Pause (Space bar)");
            labels = append(labels, "Previous year (Left)");
            labels = append(labels, "Next year (Right)");
            labels = append(labels, "Increase speed (+)");
            labels = append(labels, "Decrease speed (-)");
            labels = append(labels, "Show/Hide GDP values (G)");
            labels = append(labels, "Show/Hide trade values (T)");
            labels = append(labels, "Show/Hide communities (C)");
            labels = append(labels, "Reset World Trade Atlas 1870-2013 (R)");
            icons = new String[0];
            icons = append(icons, "|>");
            icons = append(icons, "<");
            icons = append(icons, ">");
            icons = append(icons, "+");
            icons = append(icons, "-");
            icons = append(icons, "G");
            icons = append(icons, "T");
            icons = append(icons, "C");
            icons = append(icons, "R");
        }

        public void OpenClose() {
            if (mouseX/sf>xOpen && mouseX/sf<(xOpen+bWidth) 
            && mouseY/sf>yOpen && mouseY/sf < (yOpen+bWidth)) {
            open = !open;
            }
        }

        public void Draw() {
            stroke(text);
            fill(text);
            rectMode(CORNER);
            textAlign(CENTER, CENTER);
            for (int i = 0; i<nButtons; i++) {
            	fill(8);
            	rect(xOpen+i*bWidth,yOpen,bWidth,bWidth);
            	// Buttons 5–7 are drawn in the node color while their toggle is on.
            	if (i == 5 && gdpInfo || i == 6 && tradeInfo || i == 7 && communities) {
            		fill(nodes);
            	} else {
            		fill(text);
            	}
            	if (i == 0) {
            		fill(8);
            		if (running) {
            			stroke(nodes);
            		} else {
            			stroke(text);
            		}
            		strokeWeight(1.5f);
            		triangle(xOpen+bWidth/3, yOpen+bWidth/3, 
            				 xOpen+bWidth/3, yOpen+2*bWidth/3, 
            				 xOpen+2*bWidth/3, yOpen+bWidth/2);
            		strokeWeight(1.0f);
      				stroke(text);
            	} else if (i < 5) {
            		textSize(bWidth*0.8f);
            		text(icons[i], xOpen + (i+0.5f)*bWidth, yOpen+0.5f*bWidth-4);
            	} else {
            		textSize(bWidth*0.8f);
            		text(icons[i], xOpen + (i+0.5f)*bWidth, yOpen+0.5f*bWidth-3);            	}
            }
            // The index of the toolbox button under the pointer, used for its label.
            int index = floor((mouseX/sf - xOpen)/bWidth);
            if (mouseY/sf > yOpen && mouseY/sf < (yOpen+bWidth) 
            	&& mouseX/sf >= index*bWidth + xOpen && mouseX/sf < (index+1)*bWidth + xOpen
            	&& index < nButtons && index >=0) {
            	textAlign(LEFT, BOTTOM);
            	textSize(15);
            	fill(text);
            	text(labels[index], index*bWidth + xOpen, yOpen+bWidth+20);
            }
            textSize(20);
            textAlign(RIGHT, BOTTOM);
            text("World Trade Atlas 1870-2013", xc+325, yOpen+bWidth);
        }

        public void DrawButton() {
            rectMode(CORNER);
            if (!open) {
            	stroke(text);
            } else {
            	stroke(nodes);
            }
            fill(8);
            rect(xOpen,yOpen,bWidth,bWidth);
            textAlign(CENTER, CENTER);
            if (!open) {
            	fill(text);
            } else {
            	fill(nodes);
            }
            textSize(bWidth*0.8f);
            if (mouseY/sf > yOpen && mouseY/sf < (yOpen+bWidth) 
            && mouseX/sf > xOpen && mouseX/sf < (xOpen+bWidth)) {
            textAlign(LEFT, BOTTOM);
            textSize(15);
            fill(text);
            }
        }

        public boolean IsOpen() {
            return open;
        }

        public void Act() {
            int index = floor((mouseX/sf - xOpen)/bWidth);
            if (mouseY/sf > yOpen && mouseY/sf < (yOpen+bWidth) 
            && mouseX/sf >= index*bWidth + xOpen && mouseX/sf < (index+1)*bWidth + xOpen
            && index < nButtons && index >=0) {
                if (index == 0) {
                    PlayPause();
                } else if (index == 1) {
                    YearBackward();
                } else if (index == 2) {
                	YearForward();
                } else if (index == 3) {
                    SpeedUp();
                } else if (index == 4) {
                	SpeedDown();
                } else if (index == 5) {
                	ToggleGdpInfo();
                } else if (index == 6) {
                	ToggleTradeInfo();
                } else if (index == 7) {
                	ToggleCommunities();
                } else if (index == 8) {
                	setup();
                }
            }
        }
    }

	//Class Bar
	class Bar {
		float bWidth = 650, bHeight = 20, xpos, ypos;
		float ww1Start, ww1End, ww2Start, ww2End;
		Bar() {
			xpos = xc;
			// The bar sits below the circle: 2 × 365 + 10 = 740.
			ypos = 2*(yc)+bHeight/2;
			ww1Start = map(1914, 1870, 2013, xpos-bWidth/2, xpos + bWidth/2);
			ww1End = map(1920, 1870, 2013, xpos-bWidth/2, xpos + bWidth/2);
			ww2Start = map(1939, 1870, 2013, xpos-bWidth/2, xpos + bWidth/2);
			ww2End = map(1948, 1870, 2013, xpos-bWidth/2, xpos + bWidth/2);
		}
		public void Draw() {
			float xtime = map(t, 1870, 2013, xpos-bWidth/2, xpos + bWidth/2);
			fill(8);
			stroke(text);
			rectMode(CENTER);
			rect(xpos, ypos, bWidth, bHeight);
			fill(markedc);
			stroke(markedc);
			rect(ww1Start + (ww1End - ww1Start)/2, ypos, ww1End-ww1Start, bHeight-2);
			rect(ww2Start + (ww2End - ww2Start)/2, ypos, ww2End-ww2Start, bHeight-2);
			textAlign(LEFT, BOTTOM);
			textSize(12);
			stroke(text);
			line(xtime, ypos-bHeight/2, xtime, ypos+bHeight/2);
			if ( mouseOnBar() ) {
				fill(8);
				stroke(8);
				fill(per);
				// The −26 keeps the year label from running past the right end of the bar.
				text(mouseYear(), constrain(mouseX/sf, xpos-bWidth/2, xpos + bWidth/2-26), ypos-bHeight/2-2);
			} else {
				fill(text);
				text(year, constrain(xtime, xpos-bWidth/2, xpos + bWidth/2-26), ypos-bHeight/2-2);
			}
		}
		public boolean mouseOnBar() {
			boolean isit = false;
			if ( mouseX/sf>(xpos-bWidth/2) && mouseX/sf<(xpos+bWidth/2) && mouseY/sf>(ypos-bHeight/2) && mouseY/sf<(ypos+bHeight/2) ) {
				isit = true;
			}
			return isit;
		}
		// Pointer position is rounded to the nearest year. 650 px over 143 years is about 4.5
		// px per year.
		public int mouseYear() {
			return constrain(floor(map(mouseX/sf, xpos-bWidth/2, xpos + bWidth/2, 1870, 2013)+0.5f), 1870, 2013);
		}
		public void gotoYear() {
			t= mouseYear();
		}
	}

	//Function YearForward: Changes the state of year to next
	public void YearForward() {
		// Jumps to a whole year. Example: t = 1900.6 gives 1901.
		t = constrain(floor(t+1), 1870, 2013);
	}

	//Function YearBackward: Changes the state of year to previous
	public void YearBackward() {
		t = constrain(floor(t-1), 1870, 2013);
	}

	//Function SpeedUp: Speeds up the time if permitted
	public void SpeedUp() {
		if (running) {
			// Speed changes only while running. It stays between 0.01 and 0.10 years per frame,
			// and 11 presses take it from 0.01 to the cap.
			v = constrain(v*1.25f, 0.01f, 0.10f);
		}
	}

	//Function SpeedDown: Decreases the time if permitted
	public void SpeedDown() {
		if (running) {
			v = constrain(v/1.25f, 0.01f, 0.10f);
		}
	}

	//Function PlayPause: Pauses if it's running and unpauses if it's paused
	public void PlayPause() {
		// vold starts at 0.01, so the first Play runs at 0.01 years per frame.
		if (running) {
			vold = v;
			v = 0.0f;
		} else {
			v = vold;
		}
		running = !running;
	}

	//Function ToggleTradeInfo: Displays trade info if disabled or hides trade info if enabled
	public void ToggleTradeInfo() {
		tradeInfo = !tradeInfo;
	}

	//Function ToggleGdpInfo: Displays GDP info if disabled or hides GDP info value if enabled
	public void ToggleGdpInfo() {
		gdpInfo = !gdpInfo;
	}

	//Function ToggleCommunities: Display "community" colors
	public void ToggleCommunities() {
		communities = !communities;
	}

	//reScale: Link between scale factor and window size
	public void reScale() {
		float proportion =  985.0f/806.0f;
		//if the scaled height is larger than actual height, set scale factor based on height. Otherwise, set it based on width.
		if (PApplet.parseFloat(width)/height > proportion) {
			sf = height/806.0f;
		} else {
			sf = width/985.0f;
		}
	}
	public void settings() {
		size(985, 806);
	}
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "WorldTradeAtlas1870_2013" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
  
}
