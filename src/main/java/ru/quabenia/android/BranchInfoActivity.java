/*
 * Shows the details of one firm, loaded by an id taken from an intent extra or from the last path
 * segment of the intent's data URI. The screen is a list with a header view (name and rubric)
 * above a sectioned table. The table has one section per office that has an address or phones,
 * then an optional "more addresses" row, an email section and a website section. `InfoAdapter`
 * turns each section index into a lazily built `Section` object, which supplies that section's row
 * text, click action, context menu and menu-item handling. Buttons in the header add the firm to
 * favourites or open its photos and reviews, and each opened firm is recorded among the last
 * searches.
 */
package ru.quabenia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quabenia.android.Controllers.BookmarkController;
import ru.quabenia.android.CustomItems.FirmInfo;
import ru.quabenia.android.CustomItems.SearchItem;
import ru.quabenia.android.stuff.ContactsHelper;
import ru.quabenia.android.stuff.StringUtils;
import ru.quabenia.android.stuff.TableWithSectionsAdapter;

public class BranchInfoActivity extends MainDependentActivity
{
	/**
	 * One block of rows in the table. The defaults make every row disabled and report clicks and
	 * menu events as unhandled by returning false, so subclasses override only what they support.
	 */
	abstract static class Section
	{
		public abstract int rows();
		public abstract String header();
		public abstract String row(int row);
		public boolean isRowEnabled(int row) { return false; }
		public boolean rowClick(BranchInfoActivity context, int row) { return false; }
		public boolean createContextMenu(Context context, ContextMenu menu, int row){ return false; }
		public boolean menuItemSelected(Context context, int itemId, int position){ return false; }
	}

	/**
	 * Rows are the strings of the given list; the constructor keeps the list reference itself, so
	 * the section reads whatever the activity's list holds. The context menu is titled with the
	 * row text and offers a copy item.
	 */
	abstract static class StringListSection extends Section
	{
		final ArrayList<String> mStringList;

		public StringListSection(ArrayList<String> list)
		{
			mStringList = list;
		}

		@Override public String row(int row)
		{
			return mStringList.get(row);
		}

		@Override
		public int rows()
		{
			return mStringList.size();
		}

		@Override
		public boolean createContextMenu(Context context, ContextMenu menu,	int row)
		{
			menu.setHeaderTitle(mStringList.get(row));
			menu.add(0, MENU_COPY, 0, "Скопировать");
			return true;
		}

		@Override public boolean menuItemSelected(Context context, int itemId, int position)
		{
			if(itemId == MENU_COPY)
			{
				// Uses the legacy `android.text.ClipboardManager`; `CLIPBOARD_SERVICE` is the
				// `Context` constant inherited through the enclosing activity.
				ClipboardManager manager = (ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
				manager.setText(mStringList.get(position));
				return true;
			}
			return false;
		}
	}

	static final  class HttpStringListSection extends StringListSection
	{
		public HttpStringListSection(ArrayList<String> list)
		{
			super(list);
		}

		@Override
		public String header()
		{
			return "Сайт";
		}

		@Override
		public boolean isRowEnabled(int row)
		{
			return true;
		}

		@Override
		public boolean rowClick(BranchInfoActivity context, int row)
		{
			return open(context, row);
		}

		boolean open(Context context, int row){
			String str = mStringList.get(row);
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + str)));
			return true;
		}

		@Override
		public boolean createContextMenu(Context context, ContextMenu menu,
				int row)
		{
			// The open item is added before calling super, which sets the header title and appends
			// the copy item, so open is listed first.
			menu.add(0, MENU_OPEN, 0, "Открыть");
			return super.createContextMenu(context, menu, row);
		}

		@Override public boolean menuItemSelected(Context context, int itemId, int position)
		{
			if(itemId == MENU_OPEN)
				return open(context, position);
			else
				return super.menuItemSelected(context, itemId, position);
		}
	}

	/**
	 * Email rows: a click or the open menu item starts a view intent on a "mailto:" URI built from
	 * the row text.
	 */
	static final class MailStringListSection extends StringListSection
	{
		public MailStringListSection(ArrayList<String> list)
		{
			super(list);
		}

		@Override
		public String header()
		{
			return "Email";
		}

		@Override
		public boolean isRowEnabled(int row)
		{
			return true;
		}

		@Override
		public boolean rowClick(BranchInfoActivity context, int row)
		{
			return open(context, row);
		}

		boolean open(Context context, int row){
			String str = mStringList.get(row);
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + str)));
			return true;
		}

		@Override
		public boolean createContextMenu(Context context, ContextMenu menu,
				int row)
		{
			menu.add(0, MENU_OPEN, 0, "Написать");
			return super.createContextMenu(context, menu, row);
		}

		@Override public boolean menuItemSelected(Context context, int itemId, int position)
		{
			if(itemId == MENU_OPEN)
				return open(context, position);
			else
				return super.menuItemSelected(context, itemId, position);
		}
	}

	/**
	 * A single row with no section header. Clicking it makes the activity reload the firm without
	 * the near-place filter and rebuild the whole table.
	 */
	static final class MoreOfficeSection extends Section
	{
		@Override
		public String header()
		{
			return null;
		}
		@Override
		public String row(int row)
		{
			return "Показать ещё адреса";
		}

		@Override
		public int rows()
		{
			return 1;
		}

		@Override
		public boolean isRowEnabled(int row)
		{
			return true;
		}

		@Override
		public boolean rowClick(BranchInfoActivity context, int row)
		{
			context.reloadAllOffices();
			return true;
		}
	}

	/**
	 * Rows are laid out in a fixed order: the address (only when non-empty), then phones, then
	 * faxes, then work-time lines. For example, an address with 2 phones, 1 fax and 1 work-time
	 * line gives rows() = 5. Row 3 then becomes 2 after skipping the address, and 0 after
	 * subtracting the 2 phones, so it is fax 0. The other methods decode row indexes the same way.
	 */
	static final class OfficeSection extends Section
	{
		final FirmInfo.OfficeInfo mOfficeInfo;
		public OfficeSection(FirmInfo.OfficeInfo office)
		{
			mOfficeInfo = office;
		}

		@Override
		public int rows()
		{
			int ret = 0;
			ret += StringUtils.isEmpty(mOfficeInfo.adrName)? 0 : 1;
			ret += mOfficeInfo.phones.size();
			ret += mOfficeInfo.faxes.size();
			ret += mOfficeInfo.workTime.size();
			return ret;
		}

		@Override
		public String header()
		{
			return "Адрес";
		}

		@Override
		public String row(int row)
		{
			// A row past the last work-time line leaves this null and returns it.
			String ret = null;
			if(!StringUtils.isEmpty(mOfficeInfo.adrName))
			{
				if(row == 0)
					return mOfficeInfo.adrName;
				row -= 1;
			}
			if(row < mOfficeInfo.phones.size())
			{
				String phone = mOfficeInfo.phones.get(row);
				ret = String.format("т. %s", phone);
			}
			else
			{
				row -= mOfficeInfo.phones.size();
				if(row < mOfficeInfo.faxes.size())
				{
					String fax = mOfficeInfo.faxes.get(row);
					ret = String.format("ф. %s", fax);
				}
				else
				{
					row -= mOfficeInfo.faxes.size();
					if(row < mOfficeInfo.workTime.size())
					{
						String time = mOfficeInfo.workTime.get(row);
						ret = time;
					}
				}
			}
			return ret;
		}

		@Override
		public boolean isRowEnabled(int row)
		{
			return true;
		}

		boolean showMapFor(Context context)
		{
			BranchInfoActivity.showMapForAddress(context, mOfficeInfo.mapUUID, mOfficeInfo.mapGOID);
			return true;
		}

		/**
		 * The address row opens the map, and phone and fax rows open the dialer. Work-time rows do
		 * nothing and return false.
		 */
		@Override
		public boolean rowClick(BranchInfoActivity context, int row)
		{
			if(!StringUtils.isEmpty(mOfficeInfo.adrName))
			{
				if(row == 0)
					return showMapFor(context);
				row -= 1;
			}
			if(row < mOfficeInfo.phones.size())
			{
				BranchInfoActivity.phoneCall(context,mOfficeInfo.phones.get(row));
				return true;
			}
			else
			{
				row -= mOfficeInfo.phones.size();
				if(row < mOfficeInfo.faxes.size())
				{
					BranchInfoActivity.phoneCall(context, mOfficeInfo.faxes.get(row));
					return true;
				}
				{
					row -= mOfficeInfo.faxes.size();
					if(row < mOfficeInfo.workTime.size())
					{
						//nothing to do
					}
				}
			}
			return false;
		}

		/**
		 * The items offered depend on the row kind. Only the address row gets the copy-firm item.
		 * Phone and fax rows share one menu, with open meaning dial. Work-time rows get only copy
		 * and copy-all.
		 */
		@Override
		public boolean createContextMenu(Context context, ContextMenu menu, int row)
		{
			if(!StringUtils.isEmpty(mOfficeInfo.adrName))
			{
				if(row == 0)
				{
					menu.setHeaderTitle(mOfficeInfo.adrName);
					menu.add(0, MENU_OPEN, 0, "Перейти");
					menu.add(0, MENU_COPY, 0, "Скопировать");
					menu.add(0, MENU_COPY_ALL, 0, "Скопировать всё");
					menu.add(0, MENU_ADD_TO_CONTACT, 0, "Добавить в контакты");
					menu.add(0, MENU_COPY_FIRM, 0, "Скопировать фирму");
					return true;
				}
				row -= 1;
			}

			String phone = null;
			if(row < mOfficeInfo.phones.size())
				phone = mOfficeInfo.phones.get(row);
			else
			{
				row -= mOfficeInfo.phones.size();
				if(row < mOfficeInfo.faxes.size())
					phone = mOfficeInfo.faxes.get(row);
				// When no phone or fax matched, `row` is now an index into `workTime` for the
				// check below.
				row -= mOfficeInfo.faxes.size();
			}

			if(phone != null)
			{
				menu.setHeaderTitle(phone);
				menu.add(0, MENU_OPEN, 0, "Позвонить");
				menu.add(0, MENU_COPY, 0, "Скопировать");
				menu.add(0, MENU_COPY_ALL, 0, "Скопировать всё");
				menu.add(0, MENU_ADD_TO_CONTACT, 0, "Добавить в контакты");
				return true;
			}
			else if (row < mOfficeInfo.workTime.size())
			{
				menu.setHeaderTitle("График работы");
				menu.add(0, MENU_COPY, 0, "Скопировать");
				menu.add(0, MENU_COPY_ALL, 0, "Скопировать всё");
				return true;
			}

			return false;
		}

		/**
		 * Copy-firm and copy-all do not depend on the row, so they are handled before the row is
		 * decoded. The decoding that follows mirrors `createContextMenu`, so the same item id acts
		 * by row kind: MENU_OPEN shows the map for the address and dials for a phone or fax.
		 */
		@Override
		public boolean menuItemSelected(Context context, int itemId, int row)
		{
			ClipboardManager manager = (ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
			if(itemId == MENU_COPY_FIRM)
			{
				manager.setText(mOfficeInfo.getFirmName());
				return true;
			}
			if(itemId == MENU_COPY_ALL)
			{
				// Builds the whole office in display order, with phones and faxes prefixed the
				// same way `row()` shows them.
				StringBuilder builder = new StringBuilder();
				StringUtils.appendLine(builder, mOfficeInfo.adrName);
				for(String str: mOfficeInfo.phones)
					StringUtils.appendLine(builder, "т. %s", str);
				for(String str: mOfficeInfo.faxes)
					StringUtils.appendLine(builder, "ф. %s", str);
				for(String str: mOfficeInfo.workTime)
					StringUtils.appendLine(builder, str);
				manager.setText(builder);
				return true;
			}

			if(!StringUtils.isEmpty(mOfficeInfo.adrName))
			{
				if(row == 0)
				{
					if(itemId == MENU_COPY)
						manager.setText(mOfficeInfo.adrName);
					else if(itemId == MENU_OPEN)
						return showMapFor(context);
					else if(itemId == MENU_ADD_TO_CONTACT)
					{
						String companyName = mOfficeInfo.getFirmName();
						ContactsHelper.addAddressToContact(context, companyName, mOfficeInfo.adrName);
						return true;
					}
					else
						return false;

					return true;
				}
				row -= 1;
			}

			String phone = null;
			boolean isFax = false;
			if(row < mOfficeInfo.phones.size())
				phone = mOfficeInfo.phones.get(row);
			else
			{
				row -= mOfficeInfo.phones.size();
				if(row < mOfficeInfo.faxes.size())
				{
					phone = mOfficeInfo.faxes.get(row);
					isFax = true;
				}
				row -= mOfficeInfo.faxes.size();
			}

			if(phone != null)
			{
				// Copied and saved numbers go through `preparePhone`, so short local numbers gain
				// the country prefix. Dialing gets the same prefix through `phoneCall`.
				if(itemId == MENU_COPY)
					manager.setText(preparePhone(phone));
				else if(itemId == MENU_OPEN)
					return phoneCall(context, phone);
				else if(itemId == MENU_ADD_TO_CONTACT){
					String firmName = mOfficeInfo.getFirmName();
					ContactsHelper.addPhoneToContact(context, firmName, preparePhone(phone), isFax);
					return true;
				}
				else
					return false;

				return true;
			}
			else if (row < mOfficeInfo.workTime.size())
			{
				// Any work-time row copies the full schedule, not just the chosen line.
				StringBuilder builder = new StringBuilder();
				for(String str: mOfficeInfo.workTime)
					StringUtils.appendLine(builder, str);
				manager.setText(builder);
				return true;
			}

			return false;
		}
	}

	/**
	 * Non-static inner class, so every count and section it builds reads the activity's current
	 * office, email and website lists and `mBranchInfo`.
	 */
	class InfoAdapter extends TableWithSectionsAdapter
	{
		/**
		 * Sized once when the adapter is constructed, from `numberOfSections()`. All four activity
		 * fields that method reads must therefore be set first, which `setBranchInfo` does before
		 * creating the adapter. Slots start null and are filled on first use.
		 */
		final Section mSectionArray[] = new Section[numberOfSections()];

		/**
		 * Offices come first, then the more-address row, email and website. Each optional section
		 * takes an index only when present. Example: 2 offices, `moreAddress` false, some emails
		 * and no sites gives sections 0 and 1 as offices and 2 as email. An index past the end
		 * returns null.
		 */
		Section makeSection(int section)
		{
			Section ret = null;
			if(section < mOfficeList.size())
				ret  = new OfficeSection(mOfficeList.get(section));
			else
			{
				int sectionTag = section - mOfficeList.size();
				if(mBranchInfo.moreAddress)
				{
					if(sectionTag == 0)
						return new MoreOfficeSection();
					sectionTag--;
				}
				if(!mEmailList.isEmpty())
				{
					if(sectionTag == 0)
						return new MailStringListSection(mEmailList);
					sectionTag--;
				}
				if(!mHttpList.isEmpty())
				{
					if(sectionTag == 0)
						return new HttpStringListSection(mHttpList);
					sectionTag--;
				}
			}
			return ret;
		}

		/**
		 * Builds the section on first request and caches it in the array. `section` must be below
		 * the array length.
		 */
		Section getSection(int section)
		{
			Section ret = mSectionArray[section];
			if(ret == null)
			{
				ret = makeSection(section);
				mSectionArray[section] = ret;
			}
			return ret;
		}

		@Override
		protected boolean isRowEnabled(int section, int row)
		{
			Section sec = getSection(section);
			return sec.isRowEnabled(row);
		}

		@Override
		protected boolean clickForRow(Context context, int section, int row)
		{
			Section sec = getSection(section);
			return sec.rowClick((BranchInfoActivity)context, row);
		}

		@Override protected boolean createContextMenu(Context context,ContextMenu menu, int section, int row)
		{
			Section sec = getSection(section);
			return sec.createContextMenu(context, menu, row);
		}
		@Override protected boolean onMenuItemSelected(Context context, int itemId, int section, int row)
		{
			Section sec = getSection(section);
			return sec.menuItemSelected(context, itemId, row);
		}

		@Override protected String headerForSection(int section)
		{
			Section sec = getSection(section);
			return sec.header();
		}

		@Override
		protected int numberOfRowsInSection(int section)
		{
			Section sec = getSection(section);
			return sec.rows();
		}

		/**
		 * Must count exactly the sections `makeSection` can build, in the same conditions, or
		 * indexes would map to null or be unreachable.
		 */
		@Override
		protected int numberOfSections()
		{
			int ret = 0;
			ret += mOfficeList.size();
			ret += mBranchInfo.moreAddress? 1 : 0;
			ret += mEmailList.isEmpty()? 0 : 1;
			ret += mHttpList.isEmpty()? 0 : 1;
			return ret;
		}

		@Override
		protected String textForRowInSection(int section, int row)
		{
			Section sec = getSection(section);
			return sec.row(row);
		}

		public InfoAdapter(LayoutInflater layoutInflater)
		{
			super(layoutInflater);
		}
	}

	// Local numbers (10 digits or starting with an area code in brackets) get the +7 country prefix
	static String preparePhone(String source){
		// Example: "4852123456" (10 characters) becomes "+7 4852123456"; "+7 4852 123456" is
		// returned as is.
		if(source.length() == 10 || source.startsWith("("))
		{
			return "+7 " + source;
		}
		return source;
	}
	static Uri preparePhoneUri(String source)
	{
		return Uri.parse("tel:" + preparePhone(source));
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in rather than placing the call. Returns
	 * true so callers can return the result as "handled".
	 */
	static boolean phoneCall(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_DIAL, preparePhoneUri(url)));
		return true;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses a `Map` activity already in the task, closing the activities
	 * above it, and passes the two map ids as extras.
	 */
	static void showMapForAddress(Context context, int uuid, int goid)
	{
		Intent intent = new Intent(context, Map.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("uuid_extra", uuid);
		intent.putExtra("goid_extra", goid);
		context.startActivity(intent);

	}
	/**
	 * Any exception from the search call is logged and turned into a null return, which every
	 * caller treats as "no data". The current city's phone code is passed along with the id.
	 */
	static FirmInfo loadFirmInfo(int idf, String forNearPlace)
	{
		FirmInfo info = null;
		try
		{
			info = ApplicationContext.getSearchClass().getFirm(idf, forNearPlace, Main.cApplication.CurrentCity.phoneCode);
		}
		catch (Exception e)
		{
			Log.e("quabenia", "Cannot show firm info", e);
		}
		return info;
	}

	/**
	 * A positive id extra wins and carries the near-place string. Otherwise the last path segment
	 * of the data URI is parsed as the id, e.g. a URI ending in "/1234" loads firm 1234 with no
	 * near-place filter. A non-numeric segment is logged and null is returned.
	 */
	static FirmInfo getInfo(Intent intent)
	{
		FirmInfo fi = null;
		int id = intent.getIntExtra(BRANCH_ID, -1);
		String forNearPlace = intent.getStringExtra(BRANCH_WHERE_STRING);
		if(id > 0)
		{
			fi = loadFirmInfo(id, forNearPlace);
		}
		else
		{
			Uri uri = intent.getData();
			if(uri != null)
			{
				String segment = intent.getData().getLastPathSegment();
				if(segment != null)
				{
					int number;
					try
					{
						number = Integer.parseInt(segment);
						fi = loadFirmInfo(number, null);
					}
					catch (NumberFormatException e)
					{
						Log.e("quabenia", "Cannot show firm info", e);
					}
				}
			}
		}
		return fi;
	}

	/**
	 * Intent extra keys read by `getInfo`.
	 */
	public static String BRANCH_ID = "idf";
	public static String BRANCH_WHERE_STRING = "for_where";

	FirmInfo mBranchInfo;
	ArrayList<FirmInfo.OfficeInfo> mOfficeList;
	ArrayList<String> mEmailList;
	ArrayList<String> mHttpList;
	ListView mListView;

	InfoAdapter mInfoAdapter;
	/**
	 * Item ids shared by every section's context menu; what MENU_OPEN does depends on the section
	 * and row.
	 */
	private static int MENU_OPEN = 1;
	private static int MENU_COPY = 2;
	private static int MENU_COPY_ALL = 3;
	private static int MENU_ADD_TO_CONTACT = 4;
	private static int MENU_COPY_FIRM = 5;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// `continueStart` comes from the base activity; a false result ends this screen before any
		// layout is set.
		if(continueStart() == false)
		{
			finish();
			return;
		}
		// `requestWindowFeature` has to run before `setContentView`, which is why it comes before
		// the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent i = getIntent();

        // Find the data pointed to by the intent and display it
        final FirmInfo info = getInfo(i);

        if(info == null)
        {
        	finish();
        	return;
        }

		setContentView(R.layout.branch_info);
		mListView = (ListView)findViewById(android.R.id.list);
		// Inflated against the list for layout parameters but not attached, then added as a list
		// header. The header takes list position 0, so adapter positions are the list positions
		// minus one.
		View headerView = getLayoutInflater().inflate(R.layout.branch_info_header, mListView, false);
		mListView.addHeaderView(headerView);
		registerForContextMenu(mListView);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

		mListView.setOnItemClickListener(mOnClickListener);

		TextView name = (TextView)headerView.findViewById(R.id.nameTextView);
		name.setText(info.name);
		TextView rub = (TextView)headerView.findViewById(R.id.rubrickTextView);
		rub.setText(info.rubricString);

		// Needs `mListView` already assigned, because it installs the adapter.
		setBranchInfo(info);

		// The firm id, two empty strings and two zeros are stored with the firm name as a
		// last-search entry.
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(info.idf);
		params.add("");
		params.add("");
		params.add(0);
		params.add(0);

		BookmarkController.bookmarks.AddLastSearch(info.name, 7, params);

        findViewById(R.id.favotiteButton).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        addFavorite(info);
                    }
                });

        findViewById(R.id.photoButton).setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {

                        showPhotos();
                    }
                });
		findViewById(R.id.reviewButton).setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{

						showResponses();
					}
				});
	}

	private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
		{
			// Positions 0 and 1 are ignored. The rest are shifted by one to drop the header view
			// before the adapter sees them.
			if(position <= 1)
				return;
			mInfoAdapter.onClick(BranchInfoActivity.this, position - 1);
		}
		};

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Position 0 is the header. Returning false there lets the system launch the intent
		// attached to the chosen rubric item.
		return menuInfo.position > 0? mInfoAdapter.onContextItemSelected(BranchInfoActivity.this, item.getItemId(), menuInfo.position - 1) : false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The header's menu lists each rubric of the firm. Each item carries an intent that opens
		// the search screen for that rubric, and all items share id 1.
		if(info.position == 0)
		{
			menu.setHeaderTitle("Переход к рубрике");
			for(FirmInfo.RubrickInfo rub: mBranchInfo.rubrickList)
			{
				Intent intent = new Intent(this, SearchOptionsActivity.class);
				intent.putExtra("category_id", rub.rubrickID);
				intent.putExtra("what_query", rub.rubrickName);
				menu.add(0, 1, 0, rub.rubrickName).setIntent(intent);
			}
			return;
		}

		mInfoAdapter.onCreateContextMenu(BranchInfoActivity.this, menu, info.position - 1);
	}
	/**
	 * Offices with neither an address nor phones get no section, but their emails and websites are
	 * still collected. A new adapter is made on every call, so cached sections and the section
	 * count are rebuilt; `reloadAllOffices` relies on this.
	 */
	void setBranchInfo(FirmInfo info)
	{
		mBranchInfo = info;

		mOfficeList = new ArrayList<FirmInfo.OfficeInfo>();
		mEmailList = new ArrayList<String>();
		mHttpList = new ArrayList<String>();

		for(FirmInfo.OfficeInfo i: mBranchInfo.officeList)
		{
			if(!StringUtils.isEmpty(i.adrName) || !i.phones.isEmpty())
				mOfficeList.add(i);
			if(i.emails != null)
				for(int e = 0; e < i.emails.length; e++)
					mEmailList.add(i.emails[e]);
			if(i.https != null)
				for(int e = 0; e < i.https.length; e++)
					mHttpList.add(i.https[e]);
		}

		mListView.setAdapter(mInfoAdapter = new InfoAdapter(getLayoutInflater()));
	}
	void showPhotos()
	{
		Intent intent = new Intent(this, FirmVertGalleryActivity.class);
		intent.putExtra(FirmVertGalleryActivity.FIRM_ID_EXTRA, mBranchInfo.idf);
		this.startActivity(intent);
	}
	void showResponses()
	{
		Intent intent = new Intent(this, FirmResponsesActivity.class);
		intent.putExtra(FirmResponsesActivity.FIRM_ID_EXTRA, mBranchInfo.idf);
		this.startActivity(intent);
	}

	public static int ADDED_DIALOG = 1;
	boolean bookmarkAdded;

	/**
	 * The `AddFavorite` result is kept in `bookmarkAdded` for `onPrepareDialog`, which runs when
	 * `showDialog` shows the dialog.
	 */
	void addFavorite(FirmInfo info)
	{
		SearchItem item = new SearchItem();
		item.city = Main.cApplication.CurrentCity.idnum;
		item.Name = info.name;
		item.idnum = info.idf;

		bookmarkAdded = BookmarkController.bookmarks.AddFavorite(item);

		showDialog(ADDED_DIALOG);
	}

	/**
	 * The dialog is created once with the "added" message. When `AddFavorite` returned false, the
	 * message is changed to the "bookmark updated" text before showing.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if(id == ADDED_DIALOG)
		{
			AlertDialog dlg = (AlertDialog)dialog;
			if(!bookmarkAdded)
			{
				dlg.setMessage("Закладка обновлена");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if (id == ADDED_DIALOG)
		{
			// Built only on the first `showDialog` for this id; later shows reuse it and go
			// through `onPrepareDialog`.
			AlertDialog.Builder dbuild = new AlertDialog.Builder(this);
			dbuild.setTitle("ЯрМап").setCancelable(true).setPositiveButton("ОК", null);
			dbuild.setMessage("Фирма добавлена в закладки");
			dialog = dbuild.create();
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Reloads with a null near-place so all offices are returned. If loading fails, the current
	 * data and table stay as they are.
	 */
	void reloadAllOffices()
	{
		FirmInfo newInfo = loadFirmInfo(mBranchInfo.idf, null);
		if(newInfo != null)
			setBranchInfo(newInfo);
	}
}
