#!/usr/bin/env python3
# Stand-in for YouTube's servers: NOT the real service. A small local server that answers the
# app's calls to YouTube's hosts (www/m/music.youtube.com youtubei/v1, oembed, timed text, stats
# pings, i.ytimg.com / yt3.ggpht.com / lh3.googleusercontent.com images, googlevideo streams), and
# the app's own update feed (UPDATE_HOST, R.array.update_urls) and a plain stand-in of Google's web
# sign-in (accounts.google.com, then youtube.com /signin sets the session cookies), AutoEq's headphone profiles
# (raw.githubusercontent.com) and a plain stand-in of Spotify's web player and its sign-in (MeeTune's add-on), from the
# data files in stubs/data/,
# so the app can run and be tested on a machine with no outside network. Every answer is computed
# from the request: ids pick the data, queries filter it, continuation tokens (base64 JSON of our
# own) page through it, and likes, votes, comments, subscriptions, playlist edits and plays are
# kept in memory and show on the next read.
#
# Run: stubs/start (background) or `python3 stubs/standin.py` (foreground, as root: it binds
# 127.0.0.1:443 with TLS and 127.0.0.1:80). At start it makes a fresh CA and server certificate
# (openssl) for the names in stubs/hosts, and writes stubs/run/ca.pem and the Java truststore
# stubs/run/truststore.p12 (PKCS12, password changeit, made with keytool).
# Python 3 standard library only.

import base64
import colorsys
import datetime
import hashlib
import html
import http.server
import json
import math
import os
import random
import re
import shutil
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import traceback
import types
import urllib.parse
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, RUN = os.path.join(HERE, 'data'), os.path.join(HERE, 'run')
HOSTS = sorted({h for line in open(os.path.join(HERE, 'hosts')) for h in line.split('#')[0].split()[1:]})
MUSIC_HOST, MEDIA_HOST = 'music.youtube.com', 'rr1---sn-standin.googlevideo.com'
WWW_HOSTS = {'www.youtube.com', 'm.youtube.com', 'youtube.com', 'youtubei.googleapis.com'}
UPDATE_HOST = 'updates.example'   # the app's update feed (R.array.update_urls); not a real host
ACCOUNTS_HOST = 'accounts.google.com'   # the web sign-in page (MobileWebSignInActivity's WebView)
IMAGE_HOSTS = {'i.ytimg.com', 'i9.ytimg.com', 'yt3.ggpht.com', 'yt3.googleusercontent.com', 'lh3.googleusercontent.com'}
START = time.time()
UNIT = {'s': 1, 'm': 60, 'h': 3600, 'd': 86400, 'w': 604800, 'mo': 2592000, 'y': 31536000}

# ---------------------------------------------------------------- text, numbers and times

def when(offset):
    """'3d' -> the epoch time three days before the stand-in started."""
    m = re.fullmatch(r'(\d+)(mo|[smhdwy])', offset)
    return START - int(m[1]) * UNIT[m[2]]

def ago(ts):
    d = max(0, time.time() - ts)
    for name, unit in (('year', 'y'), ('month', 'mo'), ('week', 'w'), ('day', 'd'), ('hour', 'h'), ('minute', 'm'), ('second', 's')):
        n = int(d // UNIT[unit])
        if n:
            return f'{n} {name}{"s" if n > 1 else ""} ago'
    return 'just now'

def short(n):
    for div, suffix in ((1e9, 'B'), (1e6, 'M'), (1e3, 'K')):
        if n >= div:
            v = n / div
            return (f'{math.floor(v * 10) / 10:.1f}'.replace('.0', '') if v < 10 else str(int(v))) + suffix
    return str(n)

def views(n, full=False):
    return '1 view' if n == 1 else f'{n:,} views' if full else f'{short(n)} views'

def clock(s):
    return f'{s // 3600}:{s % 3600 // 60:02}:{s % 60:02}' if s >= 3600 else f'{s // 60}:{s % 60:02}'

def day(ts):
    t = datetime.datetime.fromtimestamp(ts)
    return f'{t:%b} {t.day}, {t.year}'

def simple(text):
    return {'simpleText': text}

def runs(*parts):
    return {'runs': [p if isinstance(p, dict) else {'text': p} for p in parts]}

def link(text, endpoint):
    return {'text': text, 'navigationEndpoint': endpoint}

SEP = {'text': ' \u2022 '}

def words(q):
    return re.findall(r'[\w@#-]+', q.lower())

def matches(q, *fields):
    """Every word of the query starts a word of the fields."""
    hay = words(' '.join(f for f in fields if f))
    return bool(words(q)) and all(any(h.startswith(w) for h in hay) for w in words(q))

def score(q, text):
    return sum(w in text.lower() for w in words(q))

# ---------------------------------------------------------------- tokens and protobuf params

def tok(**kw):
    """An opaque token of our own: base64url of compact JSON."""
    return base64.urlsafe_b64encode(json.dumps(kw, separators=(',', ':')).encode()).decode().rstrip('=')

def untok(s):
    try:
        return json.loads(b64d(s))
    except ValueError:
        return None

def b64d(s):
    s = urllib.parse.unquote(s or '').replace('+', '-').replace('/', '_').rstrip('=')
    try:
        return base64.urlsafe_b64decode(s + '=' * (-len(s) % 4))
    except ValueError:
        return b''

def b64e(b):
    return base64.urlsafe_b64encode(b).decode()

def _varint(b, i):
    r = shift = 0
    while True:
        c = b[i]
        i += 1
        r |= (c & 0x7f) << shift
        shift += 7
        if c < 0x80:
            return r, i

def pb_read(b):
    """[(field, int or bytes)] of a protobuf message, as far as it parses."""
    out, i = [], 0
    try:
        while i < len(b):
            key, i = _varint(b, i)
            field, wire = key >> 3, key & 7
            if wire == 0:
                v, i = _varint(b, i)
            elif wire == 2:
                n, i = _varint(b, i)
                v, i = b[i:i + n], i + n
            elif wire in (1, 5):
                v, i = b[i:i + (8 if wire == 1 else 4)], i + (8 if wire == 1 else 4)
            else:
                break
            out.append((field, v))
    except IndexError:
        pass
    return out

def pb_get(b, *path):
    for field in path:
        if not isinstance(b, bytes):
            return None
        b = next((v for f, v in pb_read(b) if f == field), None)
    return b

def pb_write(fields):
    def varint(n):
        out = bytearray()
        while True:
            out.append((n & 0x7f) | (0x80 if n > 0x7f else 0))
            n >>= 7
            if not n:
                return bytes(out)
    out = bytearray()
    for f, v in fields:
        if isinstance(v, int):
            out += varint(f << 3) + varint(v)
        else:
            v = v.encode() if isinstance(v, str) else v
            out += varint(f << 3 | 2) + varint(len(v)) + v
    return bytes(out)

# ---------------------------------------------------------------- data

def load(name):
    with open(os.path.join(DATA, name + '.json'), encoding='utf-8') as f:
        return json.load(f)


C, V, P, A, M = load('channels'), load('videos'), load('posts'), load('account'), load('music')
U = load('update')
ME = A['me']
WHO = {c['id']: dict(c, name=c['title'], kind='channel') for c in C['channels']}
WHO.update({p['id']: dict(p, kind='person', subscribers=0, description='') for p in C['people']})
WHO.update({a['id']: dict(a, handle='@' + re.sub(r'\W', '', a['name'].lower()), kind='artist') for a in M['artists']})
WHO[ME['id']] = dict(ME, kind='me', subscribers=0, description='')
HANDLES = {w['handle'].lower(): w['id'] for w in WHO.values()}
ALBUMS = {a['id']: a for a in M['albums']}
ALBUM_OF_LIST = {a['playlist']: a for a in M['albums']}
SONGS = {s['id']: s for s in M['songs']}
MOODS = {m['id']: m for m in M['moods']}
MPL = {p['id']: dict(p, songs=list(p['songs'])) for p in M['playlists']}
PLAYLISTS = {p['id']: dict(p, videos=list(p['videos'])) for p in C['playlists']}
POSTS = sorted((dict(p, ts=when(p['published'])) for p in P['posts']), key=lambda p: -p['ts'])
POST = {p['id']: p for p in POSTS}

# Every playable id: channel uploads, songs (audio tracks, ATV) and their music videos (OMV).
VIDEOS = {v['id']: dict(v, ts=when(v['published']), kind='short' if v.get('short') else 'live' if v.get('live') else 'video')
          for v in V['videos']}
for s in M['songs']:
    al, names = ALBUMS[s['album']], ' & '.join(WHO[a]['name'] for a in s['artists'])
    base = dict(channel=s['artists'][0], duration=s['duration'], song=s['id'],
                ts=min(START - 86400 * 30, datetime.datetime(al['year'], 3, 1).timestamp()))
    VIDEOS[s['id']] = dict(base, id=s['id'], title=s['title'], views=s['plays'], likes=s['plays'] // 90, kind='song',
                           description=f"Provided to YouTube by the stand-in\n\n{s['title']} \u00b7 {names}\n\n{al['title']}\n\n\u2117 {al['year']}")
    if s.get('video'):
        VIDEOS[s['video']] = dict(base, id=s['video'], title=f"{names} - {s['title']} (Official Video)", kind='music_video',
                                  duration=s['duration'] + 9, views=s['plays'] // 3, likes=s['plays'] // 200,
                                  description=f"Official video for {s['title']} by {names}.")
LISTED = ('video', 'short', 'live', 'music_video')   # what www feeds, channel tabs and search show

def comment_node(c):
    return dict(c, ts=when(c['published']), replies=[comment_node(r) for r in c.get('replies', [])])

COMMENTS = {t: [comment_node(c) for c in lst] for t, lst in load('comments')['comments'].items()}
CINDEX = {}   # comment id -> (target, comment, parent or None)
for target, lst in COMMENTS.items():
    for c in lst:
        CINDEX[c['id']] = (target, c, None)
        for r in c['replies']:
            CINDEX[r['id']] = (target, r, c)

# In-memory state; every API call runs under LOCK.
LOCK = threading.RLock()
RATING = {}   # video, song, playlist, post or comment id -> (LIKE|DISLIKE, time)
for i, x in enumerate(M['library']['liked'] + M['library']['saved_playlists']
                      + [ALBUMS[a]['playlist'] for a in M['library']['saved_albums']]):
    RATING[x] = ('LIKE', START - 86400 * (i + 1))
VOTES = {}    # post id -> poll choice
SUBS = list(A['subscriptions'])
NOTIFS = sorted((dict(n, ts=when(n['sent']), nid=f'n{i}') for i, n in enumerate(A['notifications'])), key=lambda n: -n['ts'])
CHAT = {vid: [{'author': a, 'text': t, 'ts': START - 60 * (len(msgs) - i)} for i, (a, t) in enumerate(msgs)]
        for vid, msgs in A['chat'].items()}
HISTORY = [(sid, when(off)) for sid, off in M['library']['history']]   # music plays (id, time)
SEARCHES = []    # music searches, oldest first

def rating(x):
    return RATING.get(x, ('INDIFFERENT', 0))[0]

def liked(pred):
    return [x for x, (s, t) in sorted(RATING.items(), key=lambda kv: -kv[1][1]) if s == 'LIKE' and pred(x)]

def page(items, offset, size):
    return items[offset:offset + size], (offset + size if offset + size < len(items) else None)

def paged(items, offset, size, api='browse', **t):
    part, nxt = page(items, offset, size)
    return part + ([cont(tok(o=nxt, **t), api)] if nxt else [])

class ApiError(Exception):
    def __init__(self, code, message=None):
        super().__init__(message)
        self.code, self.message = code, message or {400: 'Request contains an invalid argument.', 401: 'Request is missing required authentication credential.',
                                                    403: 'The caller does not have permission', 404: 'Requested entity was not found.'}[code]

# ---------------------------------------------------------------- images, endpoints, common renderers

VI_SIZES = {'default': (120, 90), 'mqdefault': (320, 180), 'hqdefault': (480, 360), 'sddefault': (640, 480),
            'maxresdefault': (1280, 720), 'hq720': (1280, 720), 'oardefault': (405, 720), 'oar2': (405, 720)}

def vthumbs(vid, names=('default', 'mqdefault', 'hqdefault', 'sddefault')):
    return {'thumbnails': [{'url': f'https://i.ytimg.com/vi/{vid}/{n}.jpg', 'width': VI_SIZES[n][0], 'height': VI_SIZES[n][1]} for n in names]}

def gg(key, w, h=None, host='yt3.ggpht.com', scheme='https:'):
    return f'{scheme}//{host}/standin-{key}=' + (f's{w}-c-k-c0x00ffffff-no-rj' if h is None else f'w{w}-h{h}-l90-rj')

def avatar(cid, scheme='https:'):
    return {'thumbnails': [{'url': gg(cid, s, scheme=scheme), 'width': s, 'height': s} for s in (48, 88, 176)]}

def art(key, sizes=(60, 120, 226, 544)):
    return {'thumbnails': [{'url': gg(key, s, s, 'lh3.googleusercontent.com'), 'width': s, 'height': s} for s in sizes]}

def ep_browse(bid, params=None, url=None, page_type=None):
    e = {'browseId': bid}
    if params:
        e['params'] = params
    if page_type:
        e['browseEndpointContextSupportedConfigs'] = {'browseEndpointContextMusicConfig': {'pageType': 'MUSIC_PAGE_TYPE_' + page_type}}
    out = {'browseEndpoint': e}
    if url:
        out['commandMetadata'] = {'webCommandMetadata': {'url': url, 'apiUrl': '/youtubei/v1/browse',
                                                         'webPageType': 'WEB_PAGE_TYPE_CHANNEL' if bid.startswith('UC') else 'WEB_PAGE_TYPE_BROWSE'}}
    return out

def ep_channel(cid, music=False):
    return ep_browse(cid, url='/' + WHO[cid]['handle'], page_type='ARTIST' if music or WHO[cid]['kind'] == 'artist' else None)

def ep_watch(vid, playlist=None, index=None, mtype=None):
    e = {'videoId': vid}
    if playlist:
        e['playlistId'] = playlist
    if index is not None:
        e['index'] = index
    if mtype:
        e['watchEndpointMusicSupportedConfigs'] = {'watchEndpointMusicConfig': {'musicVideoType': 'MUSIC_VIDEO_TYPE_' + mtype}}
    url = f'/watch?v={vid}' + (f'&list={playlist}' if playlist else '')
    return {'commandMetadata': {'webCommandMetadata': {'url': url, 'webPageType': 'WEB_PAGE_TYPE_WATCH'}}, 'watchEndpoint': e}

def ep_reel(vid):
    return {'commandMetadata': {'webCommandMetadata': {'url': f'/shorts/{vid}', 'webPageType': 'WEB_PAGE_TYPE_SHORTS'}},
            'reelWatchEndpoint': {'videoId': vid, 'playerParams': '8AEB', 'sequenceProvider': 'REEL_WATCH_SEQUENCE_PROVIDER_RPC'}}

def ep_action(action):
    return {'performCommentActionEndpoint': {'action': action}}

def cont(token, api='browse'):
    return {'continuationItemRenderer': {'trigger': 'CONTINUATION_TRIGGER_ON_ITEM_SHOWN', 'continuationEndpoint': {
        'commandMetadata': {'webCommandMetadata': {'sendPost': True, 'apiUrl': f'/youtubei/v1/{api}'}},
        'continuationCommand': {'token': token, 'request': 'CONTINUATION_REQUEST_TYPE_' + api.upper()}}}}

def append(items, key='onResponseReceivedActions', target=None):
    return {key: [{'appendContinuationItemsAction': {'continuationItems': items, 'targetId': target or 'browse-feed'}}]}

def layout(r, tabs):
    """Tabs as the WEB client gets them, or as the mobile clients do."""
    return {('singleColumnBrowseResultsRenderer' if r.mobile else 'twoColumnBrowseResultsRenderer'): {'tabs': tabs}}

def byline(cid):
    return runs(link(WHO[cid]['name'], ep_channel(cid)))

def owner_badges(cid):
    return [{'metadataBadgeRenderer': {'icon': {'iconType': 'CHECK_CIRCLE_THICK'}, 'style': 'BADGE_STYLE_TYPE_VERIFIED',
                                       'tooltip': 'Verified'}}] if WHO[cid].get('verified') else []

def uploads(cid, kinds=LISTED):
    return sorted((v for v in VIDEOS.values() if v['channel'] == cid and v['kind'] in kinds), key=lambda v: -v['ts'])

def video_fields(v):
    vid, cid, live = v['id'], v['channel'], v['kind'] == 'live'
    r = {'videoId': vid, 'thumbnail': vthumbs(vid), 'title': runs(v['title']), 'longBylineText': byline(cid),
         'ownerText': byline(cid), 'shortBylineText': byline(cid), 'ownerBadges': owner_badges(cid),
         'navigationEndpoint': ep_reel(vid) if v['kind'] == 'short' else ep_watch(vid),
         'channelThumbnailSupportedRenderers': {'channelThumbnailWithLinkRenderer': {'thumbnail': avatar(cid), 'navigationEndpoint': ep_channel(cid)}}}
    if live:
        r.update(viewCountText=runs(f'{v["views"]:,}', ' watching'), shortViewCountText=runs(short(v['views']), ' watching'),
                 badges=[{'metadataBadgeRenderer': {'style': 'BADGE_STYLE_TYPE_LIVE_NOW', 'label': 'LIVE'}}],
                 thumbnailOverlays=[{'thumbnailOverlayTimeStatusRenderer': {'text': runs('LIVE'), 'style': 'LIVE'}}])
    else:
        r.update(publishedTimeText=simple(ago(v['ts'])), viewCountText=simple(views(v['views'], True)), shortViewCountText=simple(views(v['views'])),
                 lengthText={'accessibility': {'accessibilityData': {'label': f'{v["duration"]} seconds'}}, 'simpleText': clock(v['duration'])},
                 thumbnailOverlays=[{'thumbnailOverlayTimeStatusRenderer': {'text': simple(clock(v['duration'])),
                                                                            'style': 'SHORTS' if v['kind'] == 'short' else 'DEFAULT'}}])
    return r

def video_renderer(v):
    return {'videoRenderer': dict(video_fields(v), descriptionSnippet=runs(v['description'][:120]))}

def compact_video(v):
    return {'compactVideoRenderer': dict(video_fields(v), title=simple(v['title']))}

def reel_item(v):
    return {'reelItemRenderer': {'videoId': v['id'], 'headline': simple(v['title']), 'thumbnail': vthumbs(v['id'], ('oardefault',)),
                                 'viewCountText': simple(views(v['views'])), 'navigationEndpoint': ep_reel(v['id'])}}

def shorts_lockup(v):
    return {'shortsLockupViewModel': {
        'entityId': 'shorts-shelf-item-' + v['id'], 'accessibilityText': f'{v["title"]}, {views(v["views"])} - play Short',
        'thumbnail': {'sources': [{'url': f'https://i.ytimg.com/vi/{v["id"]}/oardefault.jpg', 'width': 405, 'height': 720}]},
        'onTap': {'innertubeCommand': ep_reel(v['id'])},
        'overlayMetadata': {'primaryText': {'content': v['title']}, 'secondaryText': {'content': views(v['views'])}}}}

def channel_renderer(w):
    cid = w['id']
    return {'channelRenderer': {
        'channelId': cid, 'title': simple(w['name']), 'navigationEndpoint': ep_channel(cid), 'thumbnail': avatar(cid, scheme=''),
        'descriptionSnippet': runs(w.get('description', '')[:100]), 'shortBylineText': byline(cid),
        'subscriberCountText': simple(w['handle']), 'videoCountText': simple(f'{short(w.get("subscribers", 0))} subscribers'),
        'subscriptionButton': {'subscribed': cid in SUBS}, 'ownerBadges': owner_badges(cid)}}

def playlist_renderer(pl, grid=False):
    first = pl['videos'][0] if pl['videos'] else None
    r = {'playlistId': pl['id'], 'title': runs(pl['title']) if grid else simple(pl['title']),
         'thumbnail' if grid else 'thumbnails': vthumbs(first) if grid else [vthumbs(first or pl['id'])],
         'videoCountText': runs(f'{len(pl["videos"])} videos'), 'videoCount': str(len(pl['videos'])),
         'navigationEndpoint': ep_watch(first, pl['id']) if first else ep_browse('VL' + pl['id']),
         'shortBylineText': byline(pl['channel']), 'viewPlaylistText': runs(link('View full playlist', ep_browse('VL' + pl['id'])))}
    return {'gridPlaylistRenderer' if grid else 'playlistRenderer': r}

# ---------------------------------------------------------------- channels and feeds (www)

TABS = [('featured', 'Home'), ('videos', 'Videos'), ('shorts', 'Shorts'), ('streams', 'Live'), ('playlists', 'Playlists'), ('posts', 'Posts')]
TAB_ALIASES = {'community': 'posts', 'home': 'featured', 'live': 'streams'}
TAB_PAGE = {'featured': 4, 'videos': 3, 'shorts': 2, 'streams': 3, 'playlists': 30, 'posts': 3}

def tab_param(name):
    return b64e(pb_write([(2, name)]))

def tab_of(params):
    name = pb_get(b64d(params), 2) if params else None
    name = name.decode('ascii', 'replace') if isinstance(name, bytes) else 'featured'
    name = TAB_ALIASES.get(name, name)
    return name if name in TAB_PAGE else 'featured'

def post_params(p):
    return b64e(pb_write([(2, p['channel']), (3, p['id'])]))

def tab_items(cid, tab):
    if tab == 'shorts':
        return [{'richItemRenderer': {'content': shorts_lockup(v)}} for v in uploads(cid, ('short',))]
    if tab == 'posts':
        return [post_renderer(p) for p in POSTS if p['channel'] == cid]
    if tab == 'playlists':
        return [playlist_renderer(p, grid=True) for p in PLAYLISTS.values() if p['channel'] == cid]
    return [{'richItemRenderer': {'content': video_renderer(v)}}
            for v in uploads(cid, ('live',) if tab == 'streams' else ('video', 'music_video'))]

def tab_content(cid, tab):
    items = paged(tab_items(cid, tab), 0, TAB_PAGE[tab], k='tab', c=cid, t=tab)
    if tab == 'posts':
        return {'sectionListRenderer': {'contents': [{'itemSectionRenderer': {'contents': items}}]}}
    if tab == 'playlists':
        return {'sectionListRenderer': {'contents': [{'itemSectionRenderer': {'contents': [{'gridRenderer': {'items': items}}]}}]}}
    return {'richGridRenderer': {'contents': items}}

def channel_header(w):
    cid = w['id']
    avatar_vm = {'avatar': {'avatarViewModel': {'image': {'sources': [{'url': gg(cid, s), 'width': s, 'height': s} for s in (72, 120, 160, 900)]}}}}
    live = uploads(cid, ('live',))
    if live:
        avatar_vm.update(liveData={'liveBadgeText': 'LIVE'}, rendererContext={'commandContext': {'onTap': {'innertubeCommand': ep_watch(live[0]['id'])}}})
    count = len(uploads(cid))
    about = {'showEngagementPanelEndpoint': {'engagementPanel': {'engagementPanelSectionListRenderer': {'content': {'sectionListRenderer': {
        'contents': [{'itemSectionRenderer': {'contents': [cont(tok(k='about', c=cid))]}}]}}}}}}
    return {'pageHeaderRenderer': {'pageTitle': w['name'], 'content': {'pageHeaderViewModel': {
        'title': {'dynamicTextViewModel': {'text': {'content': w['name']}}},
        'image': {'decoratedAvatarViewModel': avatar_vm},
        'metadata': {'contentMetadataViewModel': {'delimiter': '\u2022', 'metadataRows': [
            {'metadataParts': [{'text': {'content': w['handle']}}]},
            {'metadataParts': [{'text': {'content': f'{short(w.get("subscribers", 0))} subscribers'}},
                               {'text': {'content': f'{count} video{"s" if count != 1 else ""}'}}]}]}},
        'description': {'descriptionPreviewViewModel': {'description': {'content': w.get('description', '')},
                                                        'rendererContext': {'commandContext': {'onTap': {'innertubeCommand': about}}}}},
        'banner': {'imageBannerViewModel': {'image': {'sources': [
            {'url': gg('banner-' + cid, bw, bw * 10 // 62, 'yt3.googleusercontent.com'), 'width': bw, 'height': bw * 10 // 62}
            for bw in (1060, 1138, 1707, 2120, 2560)]}}},
        'actions': {'flexibleActionsViewModel': {'actionsRows': [{'actions': [{'buttonViewModel': {
            'title': 'Subscribed' if cid in SUBS else 'Subscribe'}}]}]}}}}}}

def channel_browse(r, cid, params):
    w = WHO.get(cid) or raise_(404)
    tab = tab_of(params)
    tabs = []
    for name, title in TABS:
        t = {'title': title, 'endpoint': ep_browse(cid, tab_param(name), f'/{w["handle"]}/{name}')}
        if name == tab:
            t.update(selected=True, content=tab_content(cid, name))
        tabs.append({'tabRenderer': t})
    return {'header': channel_header(w), 'contents': layout(r, tabs),
            'metadata': {'channelMetadataRenderer': {'title': w['name'], 'description': w.get('description', ''), 'externalId': cid,
                                                     'avatar': avatar(cid), 'vanityChannelUrl': 'http://www.youtube.com/' + w['handle'],
                                                     'channelUrl': 'https://www.youtube.com/channel/' + cid, 'isFamilySafe': True}}}

def about(cid):
    w = WHO.get(cid) or raise_(404)
    vs = uploads(cid)
    m = {'description': w.get('description', ''), 'descriptionLabel': {'content': 'Description'},
         'additionalInfoLabel': {'content': 'More info'}, 'channelId': cid,
         'displayCanonicalChannelUrl': 'www.youtube.com/' + w['handle'], 'canonicalChannelUrl': 'http://www.youtube.com/' + w['handle'],
         'subscriberCountText': f'{short(w.get("subscribers", 0))} subscribers', 'videoCountText': f'{len(vs)} videos',
         'viewCountText': views(sum(v['views'] for v in vs), True), 'country': w.get('country', ''),
         'links': [{'channelExternalLinkViewModel': {'title': {'content': lk['title']}, 'link': {
             'content': re.sub(r'^https?://', '', lk['url']), 'commandRuns': [{'startIndex': 0, 'length': len(lk['url']), 'onTap': {'innertubeCommand': {
                 'urlEndpoint': {'url': 'https://www.youtube.com/redirect?event=channel_description&q=' + urllib.parse.quote(lk['url'], safe='')}}}}]}}}
             for lk in w.get('links', [])]}
    if m['links']:
        m['customLinksLabel'] = {'content': 'Links'}
    if w.get('joined'):
        m['joinedDateText'] = {'content': 'Joined ' + day(when(w['joined']))}
    return append([{'aboutChannelRenderer': {'metadata': {'aboutChannelViewModel': m}}}], 'onResponseReceivedEndpoints')

def feed_list(bid, signed):
    if bid == 'FEsubscriptions':
        vids = sorted((v for v in VIDEOS.values() if v['kind'] in LISTED and v['channel'] in SUBS), key=lambda v: -v['ts']) if signed else []
    else:   # recommendations: popular and recent first
        vids = sorted((v for v in VIDEOS.values() if v['kind'] in LISTED), key=lambda v: -v['views'] / (2 + (START - v['ts']) / 86400))
    items = [{'richItemRenderer': {'content': video_renderer(v)}} for v in vids if v['kind'] != 'short']
    shorts = [{'richItemRenderer': {'content': shorts_lockup(v)}} for v in vids if v['kind'] == 'short']
    if shorts:
        items.insert(min(3, len(items)), {'richSectionRenderer': {'content': {'richShelfRenderer': {'title': runs('Shorts'), 'contents': shorts}}}})
    return items

def feed_browse(r, bid):
    if bid == 'FEchannels':
        content = {'sectionListRenderer': {'contents': [{'itemSectionRenderer': {'contents': [
            channel_renderer(WHO[c]) for c in SUBS if c in WHO] if r.signed else []}}]}}
    else:
        content = {'richGridRenderer': {'contents': paged(feed_list(bid, r.signed), 0, 6, k='feed', b=bid)}}
    return {'contents': layout(r, [{'tabRenderer': {'selected': True, 'endpoint': ep_browse(bid), 'content': content}}])}

# The account's Watch later list (WL), kept with the account's own playlists (my_lists): the add-to-playlist list and
# playlist edits reach it as theirs.
WATCH_LATER = {'id': 'WL', 'channel': ME['id'], 'title': 'Watch later', 'videos': list(A['watch_later'])}

def www_playlist_videos(pid, signed):
    if pid == 'WL':
        return WATCH_LATER['title'], ME['id'], WATCH_LATER['videos'] if signed else []
    if pid == 'LL':
        return 'Liked videos', ME['id'], liked(lambda x: x in VIDEOS and VIDEOS[x]['kind'] != 'song') if signed else []
    pl = PLAYLISTS.get(pid) or raise_(404)
    return pl['title'], pl['channel'], pl['videos']

def www_playlist_items(pid, ids, offset):
    rows = [{'playlistVideoRenderer': {
        'videoId': x, 'index': simple(str(i + 1)), 'title': runs(VIDEOS[x]['title']), 'shortBylineText': byline(VIDEOS[x]['channel']),
        'lengthText': simple(clock(VIDEOS[x]['duration'])), 'lengthSeconds': str(VIDEOS[x]['duration']), 'thumbnail': vthumbs(x),
        'navigationEndpoint': ep_watch(x, pid, i), 'setVideoId': f'{pid}-{x}', 'isPlayable': True,
        'videoInfo': runs(views(VIDEOS[x]['views']), ' \u2022 ', ago(VIDEOS[x]['ts']))}} for i, x in enumerate(ids) if x in VIDEOS]
    return paged(rows, offset, 5, k='pl', l=pid)

def www_playlist(r, pid):
    title, owner, ids = www_playlist_videos(pid, r.signed)
    lst = {'playlistVideoListRenderer': {'playlistId': pid, 'isEditable': owner == ME['id'], 'contents': www_playlist_items(pid, ids, 0)}}
    return {'header': {'playlistHeaderRenderer': {'playlistId': pid, 'title': simple(title), 'numVideosText': runs(f'{len(ids)} videos'),
                                                  'ownerText': byline(owner), 'descriptionText': simple('')}},
            'contents': layout(r, [{'tabRenderer': {'selected': True, 'content': {'sectionListRenderer': {
                'contents': [{'itemSectionRenderer': {'contents': [lst]}}]}}}}])}

# ---------------------------------------------------------------- community posts and comments

def post_renderer(p):
    pid, cid = p['id'], p['channel']
    state, n = rating(pid), comment_count(pid)
    detail = ep_browse('FEpost_detail', post_params(p), f'/post/{pid}')
    text = [p['text']]
    if p.get('link'):
        lk = p['link']
        text += ['\n', link(lk['text'], {'urlEndpoint': {'url': lk['url'], 'target': 'TARGET_NEW_WINDOW'}} if 'url' in lk else ep_watch(lk['video']))]
    reply = {'style': 'STYLE_TEXT', 'icon': {'iconType': 'COMMENT'}, 'navigationEndpoint': detail}
    if n:
        reply['text'] = runs(short(n))
    r = {'postId': pid, 'authorText': byline(cid), 'authorEndpoint': ep_channel(cid), 'authorThumbnail': avatar(cid, scheme=''),
         'contentText': runs(*text), 'publishedTimeText': runs(link(ago(p['ts']), detail)),
         'voteCount': simple(short(p['likes'] + (state == 'LIKE'))), 'voteStatus': state,
         'actionButtons': {'commentActionButtonsRenderer': {
             'likeButton': {'toggleButtonRenderer': {
                 'isToggled': state == 'LIKE', 'isDisabled': False, 'defaultIcon': {'iconType': 'LIKE'},
                 'defaultServiceEndpoint': ep_action(tok(a='like', t=pid)), 'toggledServiceEndpoint': ep_action(tok(a='unlike', t=pid)),
                 'accessibility': {'label': 'Like this post'}}},
             'dislikeButton': {'toggleButtonRenderer': {
                 'isToggled': state == 'DISLIKE', 'isDisabled': False, 'defaultIcon': {'iconType': 'DISLIKE'},
                 'defaultServiceEndpoint': ep_action(tok(a='dislike', t=pid)), 'toggledServiceEndpoint': ep_action(tok(a='undislike', t=pid))}},
             'replyButton': {'buttonRenderer': reply}}},
         'surface': 'BACKSTAGE_SURFACE_TYPE_CHANNEL'}
    attachment = post_attachment(p)
    if attachment:
        r['backstageAttachment'] = attachment
    return {'backstagePostThreadRenderer': {'post': {'backstagePostRenderer': r}}}

def post_attachment(p):
    if p.get('images'):
        ratio = (1, 0.75, 1.25)
        images = [{'backstageImageRenderer': {'image': {'thumbnails': [
            {'url': gg(f'post-{p["id"]}-{i}', w, int(w * ratio[i % 3])), 'width': w, 'height': int(w * ratio[i % 3])}
            for w in (288, 640, 1080, 2048)]}}} for i in range(p['images'])]
        return images[0] if len(images) == 1 else {'postMultiImageRenderer': {'images': images}}
    if p.get('video') in VIDEOS:
        return video_renderer(VIDEOS[p['video']])
    if p.get('poll'):
        mine = VOTES.get(p['id'])
        counts = [c + (mine == i) for i, (_, c) in enumerate(p['poll'])]
        total = sum(counts) or 1
        return {'pollRenderer': {'type': 'POLL_TYPE_TEXT', 'totalVotes': simple(f'{short(sum(counts))} votes'), 'choices': [{
            'text': runs(text), 'selected': mine == i, 'voteRatio': counts[i] / total, 'votePercentage': simple(f'{round(100 * counts[i] / total)}%'),
            'selectServiceEndpoint': ep_action(tok(a='vote', t=p['id'], c=i)),
            'deselectServiceEndpoint': ep_action(tok(a='unvote', t=p['id'], c=i))} for i, (text, _) in enumerate(p['poll'])]}}
    return None

def post_detail(r, params):
    b = b64d(params)
    p = POST.get((pb_get(b, 3) or b'').decode('utf-8', 'replace')) or raise_(404)
    return {'contents': layout(r, [{'tabRenderer': {'selected': True, 'content': {'sectionListRenderer': {'contents': [
        {'itemSectionRenderer': {'sectionIdentifier': 'backstage-item-section', 'contents': [post_renderer(p)]}},
        {'itemSectionRenderer': {'sectionIdentifier': 'comment-item-section', 'targetId': 'comments-section',
                                 'contents': [cont(tok(k='comments', t=p['id']))]}}]}}}}])}

def comment_count(target):
    return sum(1 + len(c['replies']) for c in COMMENTS.get(target, []))

def comment_parts(c, target, parent=None):
    """The comment's view model and its entity mutations (comment, toolbar state, toolbar surface)."""
    cid, w = c['id'], WHO[c['author']]
    state = rating(cid)
    ck, sk, tk = f'comment-{cid}', f'state-{cid}', f'toolbar-{cid}'
    owner = (VIDEOS.get(target) or POST.get(target) or {}).get('channel')
    entity = {'key': ck, 'properties': {'commentId': cid, 'content': {'content': c['text']}, 'publishedTime': ago(c['ts']),
                                        'replyLevel': 1 if parent else 0, 'authorButtonA11y': w['handle'], 'toolbarStateKey': sk},
              'author': {'channelId': w['id'], 'displayName': w['handle'], 'avatarThumbnailUrl': gg(w['id'], 88),
                         'isVerified': bool(w.get('verified')), 'isCurrentUser': w['id'] == ME['id'], 'isCreator': w['id'] == owner},
              'toolbar': {'likeCountNotliked': short(c['likes']) if c['likes'] else '', 'likeCountLiked': short(c['likes'] + 1),
                          'replyCount': str(len(c['replies'])) if c['replies'] else '', 'likeCountA11y': f'{c["likes"] + (state == "LIKE")} likes'},
              'avatar': {'image': {'sources': [{'url': gg(w['id'], 88), 'width': 88, 'height': 88}]}}}
    toolbar_state = {'key': sk, 'heartState': 'TOOLBAR_HEART_STATE_UNHEARTED',
                     'likeState': {'LIKE': 'TOOLBAR_LIKE_STATE_LIKED', 'DISLIKE': 'TOOLBAR_LIKE_STATE_DISLIKED'}.get(state, 'TOOLBAR_LIKE_STATE_INDIFFERENT')}
    surface = {'key': tk, **{f'{a}Command': {'innertubeCommand': ep_action(tok(a=a, t=cid))} for a in ('like', 'unlike', 'dislike', 'undislike')},
               'replyCommand': {'innertubeCommand': {'createCommentReplyDialogEndpoint': {'dialog': {'commentReplyDialogRenderer': {
                   'placeholderText': runs('Add a reply...'), 'replyButton': {'buttonRenderer': {'text': runs('Reply'), 'serviceEndpoint': {
                       'createCommentReplyEndpoint': {'createReplyParams': tok(a='reply', c=(parent or c)['id'])}}}}}}}}}}
    mutations = [{'entityKey': e['key'], 'type': 'ENTITY_MUTATION_TYPE_REPLACE', 'payload': {name: e}} for name, e in (
        ('commentEntityPayload', entity), ('engagementToolbarStateEntityPayload', toolbar_state), ('engagementToolbarSurfaceEntityPayload', surface))]
    return {'commentKey': ck, 'toolbarStateKey': sk, 'toolbarSurfaceKey': tk, 'commentId': cid}, mutations

def comments_page(t):
    target, sort, offset = t['t'], t.get('s', 'top'), t.get('o', 0)
    api = 'next' if target in VIDEOS else 'browse'
    order = sorted(COMMENTS.get(target, []), key=(lambda c: (-c.get('new', 0), -c['ts'] * c.get('new', 0), -c['likes'])) if sort == 'top' else (lambda c: -c['ts']))
    part, nxt = page(order, offset, 5)
    items, mutations = [], []
    for c in part:
        vm, muts = comment_parts(c, target)
        thread = {'commentViewModel': {'commentViewModel': vm}, 'renderingPriority': 'RENDERING_PRIORITY_UNKNOWN', 'isModeratedElqComment': False}
        if c['replies']:
            n = len(c['replies'])
            thread['replies'] = {'commentRepliesRenderer': {
                'targetId': f'comment-replies-item-{c["id"]}', 'contents': [cont(tok(k='replies', c=c['id']), api)],
                'viewReplies': {'buttonRenderer': {'text': runs(f'{n} repl{"ies" if n > 1 else "y"}'), 'icon': {'iconType': 'EXPAND_MORE'}}},
                'hideReplies': {'buttonRenderer': {'text': runs('Hide replies')}}}}
        items.append({'commentThreadRenderer': thread})
        mutations += muts
    if nxt:
        items.append(cont(tok(k='comments', t=target, s=sort, o=nxt), api))
    updates = {'frameworkUpdates': {'entityBatchUpdate': {'mutations': mutations, 'timestamp': {'seconds': str(int(time.time())), 'nanos': 0}}}}
    if offset:
        return dict(append(items, 'onResponseReceivedEndpoints', 'comments-section'), **updates)
    n = comment_count(target)
    header = {'commentsHeaderRenderer': {
        'countText': runs(f'{n:,}', ' Comments'), 'commentsCount': runs(f'{n:,}'),
        'createRenderer': {'commentSimpleboxRenderer': {'placeholderText': runs('Add a comment...'), 'authorThumbnail': avatar(ME['id']),
                                                        'submitButton': {'buttonRenderer': {'text': runs('Comment'), 'serviceEndpoint': {
                                                            'createCommentEndpoint': {'createCommentParams': tok(a='comment', t=target)}}}}}},
        'sortMenu': {'sortFilterSubMenuRenderer': {'subMenuItems': [
            {'title': title, 'selected': sort == s, 'serviceEndpoint': {'continuationCommand': {'token': tok(k='comments', t=target, s=s)}}}
            for s, title in (('top', 'Top'), ('new', 'Newest'))]}}}}
    return dict({'onResponseReceivedEndpoints': [
        {'reloadContinuationItemsCommand': {'targetId': 'comments-section', 'continuationItems': [header], 'slot': 'RELOAD_CONTINUATION_SLOT_HEADER'}},
        {'reloadContinuationItemsCommand': {'targetId': 'comments-section', 'continuationItems': items, 'slot': 'RELOAD_CONTINUATION_SLOT_BODY'}}]}, **updates)

def replies_page(t):
    target, c, _ = CINDEX.get(t.get('c')) or raise_(404)
    part, nxt = page(c['replies'], t.get('o', 0), 10)
    items, mutations = [], []
    for rep in part:
        vm, muts = comment_parts(rep, target, c)
        items.append({'commentViewModel': vm})
        mutations += muts
    if nxt:
        items.append({'continuationItemRenderer': {'button': {'buttonRenderer': {'text': runs('Show more replies'), 'command': {
            'continuationCommand': {'token': tok(k='replies', c=c['id'], o=nxt)}}}}}})
    return dict(append(items, 'onResponseReceivedEndpoints', f'comment-replies-item-{c["id"]}'),
                frameworkUpdates={'entityBatchUpdate': {'mutations': mutations}})

def create_comment(r, reply):
    t = untok(r.body.get('createReplyParams' if reply else 'createCommentParams')) or raise_(400)
    text = (r.body.get('commentText') or '').strip() or raise_(400)
    rnd = ''.join(random.choice('abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-') for _ in range(20))
    if reply:
        target, parent, _ = CINDEX.get(t.get('c')) or raise_(404)
        c = {'id': f'{parent["id"]}.{rnd}', 'author': ME['id'], 'text': text, 'ts': time.time(), 'likes': 0, 'replies': []}
        parent['replies'].append(c)
    else:
        target, parent = t.get('t'), None
        if target not in VIDEOS and target not in POST:
            raise ApiError(404)
        c = {'id': f'Ugz{rnd}4AaABAg', 'author': ME['id'], 'text': text, 'ts': time.time(), 'likes': 0, 'replies': [], 'new': 1}
        COMMENTS.setdefault(target, []).append(c)
    CINDEX[c['id']] = (target, c, parent)
    vm, mutations = comment_parts(c, target, parent)
    action = ({'createCommentReplyAction': {'contents': {'commentViewModel': vm}}} if reply
              else {'createCommentAction': {'contents': {'commentThreadRenderer': {'commentViewModel': {'commentViewModel': vm}}}}})
    return {'actions': [action], 'frameworkUpdates': {'entityBatchUpdate': {'mutations': mutations}}}

def comment_action(r):
    actions = r.body.get('actions') or raise_(400)
    for a in actions:
        t = untok(a) or raise_(400)
        target, kind = t.get('t'), t.get('a')
        if target not in POST and target not in CINDEX:
            raise ApiError(404)
        if kind in ('like', 'dislike'):
            RATING[target] = (kind.upper(), time.time())
        elif kind in ('unlike', 'undislike'):
            RATING.pop(target, None)
        elif kind == 'vote' and target in POST and 0 <= t.get('c', -1) < len(POST[target].get('poll', [])):
            VOTES[target] = t['c']
        elif kind == 'unvote':
            VOTES.pop(target, None)
        else:
            raise ApiError(400)
    return {'actionResults': [{'status': 'STATUS_SUCCEEDED'} for _ in actions]}

# ---------------------------------------------------------------- www: browse, search, next, player

def www_browse(r):
    if r.token:
        return continuation(r)
    bid, params = r.body.get('browseId', ''), r.body.get('params')
    if bid.startswith('UC'):
        return channel_browse(r, bid, params)
    if bid in ('FEwhat_to_watch', 'FEsubscriptions', 'FEchannels'):
        return feed_browse(r, bid)
    if bid == 'FEpost_detail':
        return post_detail(r, params)
    if bid.startswith('VL'):
        return www_playlist(r, bid[2:])
    if bid.startswith('FEmusic') or bid.startswith('MPRE'):
        return m_browse(r)
    raise ApiError(404)

SEARCH_TYPES = {1: 'video', 2: 'channel', 3: 'playlist', 9: 'short'}

def www_search_items(q, params):
    sp = b64d(params) if params else b''
    kind = SEARCH_TYPES.get(pb_get(sp, 2, 2))
    order = pb_get(sp, 1)
    chans = [w for w in WHO.values() if q.strip() == w['id'] or matches(q, w['name'], w['handle'])] if kind in (None, 'channel') else []
    if chans and q.strip() == chans[0]['id']:
        return [channel_renderer(chans[0])]
    vids = [v for v in VIDEOS.values() if v['kind'] in LISTED and matches(q, v['title'], WHO[v['channel']]['name'], WHO[v['channel']]['handle'])]
    vids.sort(key=(lambda v: -v['ts']) if order == 2 else (lambda v: -v['views']) if order == 3 else (lambda v: (-score(q, v['title']), -v['views'])))
    lists = [pl for pl in PLAYLISTS.values() if kind in (None, 'playlist') and matches(q, pl['title'], WHO[pl['channel']]['name'])]
    items = [channel_renderer(w) for w in chans]
    if kind == 'short':
        return [reel_item(v) for v in vids if v['kind'] == 'short']
    if kind in (None, 'video'):
        items += [video_renderer(v) for v in vids if v['kind'] != 'short']
        reels = [reel_item(v) for v in vids if v['kind'] == 'short']
        if reels and kind is None:
            items.insert(min(len(items), len(chans) + 2), {'reelShelfRenderer': {'title': simple('Shorts'), 'items': reels}})
    return items + [playlist_renderer(pl) for pl in lists]

def search_section(items, offset, q, params):
    part, nxt = page(items, offset, 6)
    if not part:
        part = [{'backgroundPromoRenderer': {'title': runs('No results found'), 'bodyText': runs('Try different keywords or remove search filters')}}]
    return [{'itemSectionRenderer': {'contents': part}}] + ([cont(tok(k='search', q=q, p=params, o=nxt), 'search')] if nxt else [])

def www_search(r):
    if r.token:
        return continuation(r)
    q, params = r.body.get('query', ''), r.body.get('params')
    items = www_search_items(q, params)
    section = {'sectionListRenderer': {'contents': search_section(items, 0, q, params)}}
    if r.mobile:
        return {'estimatedResults': str(len(items)), 'contents': section}
    return {'estimatedResults': str(len(items)), 'contents': {'twoColumnSearchResultsRenderer': {'primaryContents': section}}}

def related(vid, offset):
    v = VIDEOS[vid]
    others = sorted((o for o in VIDEOS.values() if o['kind'] in ('video', 'music_video', 'live') and o['id'] != vid),
                    key=lambda o: (o['channel'] != v['channel'], -o['views']))
    return paged([compact_video(o) for o in others], offset, 5, 'next', k='related', v=vid)

def heatmap(v):
    rnd = random.Random(v['id'])
    peaks = [(rnd.random(), rnd.uniform(0.03, 0.1), rnd.uniform(0.4, 1.0)) for _ in range(3)] + [(0.0, 0.04, 0.8)]
    vals = [0.15 + 0.1 * rnd.random() + sum(h * math.exp(-((i / 99 - c) / w) ** 2) for c, w, h in peaks) for i in range(100)]
    step, top = v['duration'] * 1000 / 100, max(vals)
    return {'macroMarkersListEntity': {'key': 'heatmap-' + v['id'], 'externalVideoId': v['id'], 'markersList': {
        'markerType': 'MARKER_TYPE_HEATMAP', 'markers': [{'startMillis': str(int(i * step)), 'durationMillis': str(int(step)),
                                                          'intensityScoreNormalized': round(x / top, 4)} for i, x in enumerate(vals)],
        'markersMetadata': {'heatmapMetadata': {'maxHeightDp': 40, 'minHeightDp': 4, 'showHideAnimationDurationMillis': 200}}}}}

def like_model(vid, likes):
    state = rating(vid)
    base = likes
    return {'segmentedLikeDislikeButtonViewModel': {
        'likeButtonViewModel': {'likeButtonViewModel': {
            'likeStatusEntityKey': 'like-' + vid, 'likeStatusEntity': {'key': 'like-' + vid, 'likeStatus': state},
            'toggleButtonViewModel': {'toggleButtonViewModel': {
                'isToggled': state == 'LIKE',
                'defaultButtonViewModel': {'buttonViewModel': {'title': short(base), 'accessibilityText': f'like this video along with {base:,} other people'}},
                'toggledButtonViewModel': {'buttonViewModel': {'title': short(base + 1)}}}}}},
        'dislikeButtonViewModel': {'dislikeButtonViewModel': {'toggleButtonViewModel': {'toggleButtonViewModel': {'isToggled': state == 'DISLIKE'}}}},
        'likeCountEntity': {'key': 'likecount-' + vid, 'likeCountIfLikedNumber': str(base + 1), 'likeCountIfIndifferentNumber': str(base),
                            'expandedLikeCountIfLiked': {'content': short(base + 1)}, 'expandedLikeCountIfIndifferent': {'content': short(base)}}}}

def www_next(r):
    if r.token:
        return continuation(r)
    vid = r.body.get('videoId')
    v = VIDEOS.get(vid)
    if not v:
        return {'contents': {'twoColumnWatchNextResults': {'results': {'results': {'contents': [{'itemSectionRenderer': {'contents': [
            {'backgroundPromoRenderer': {'title': runs("This video isn't available anymore")}}]}}]}}}}}
    cid, live = v['channel'], v['kind'] == 'live'
    primary = {'videoPrimaryInfoRenderer': {
        'title': runs(v['title']), 'relativeDateText': simple(ago(v['ts'])),
        'dateText': simple(f'Started streaming {ago(v["ts"])}' if live else day(v['ts'])),
        'viewCount': {'videoViewCountRenderer': {'viewCount': runs(f'{v["views"]:,}', ' watching now') if live else simple(views(v['views'], True)),
                                                 'shortViewCount': simple(views(v['views'])), 'isLive': live, 'originalViewCount': str(v['views'])}},
        'videoActions': {'menuRenderer': {'topLevelButtons': [like_model(vid, v.get('likes', 0))]}}}}
    secondary = {'videoSecondaryInfoRenderer': {
        'owner': {'videoOwnerRenderer': {'title': byline(cid), 'thumbnail': avatar(cid), 'navigationEndpoint': ep_channel(cid), 'badges': owner_badges(cid),
                                         'subscriberCountText': simple(f'{short(WHO[cid].get("subscribers", 0))} subscribers')}},
        'attributedDescription': {'content': v['description']},
        'subscribeButton': {'subscribeButtonRenderer': {'subscribed': cid in SUBS, 'channelId': cid, 'buttonText': runs('Subscribed' if cid in SUBS else 'Subscribe')}}}}
    comments = {'itemSectionRenderer': {'sectionIdentifier': 'comment-item-section', 'targetId': 'comments-section',
                                        'contents': [cont(tok(k='comments', t=vid), 'next')]}}
    mutations = []
    if v['kind'] in ('video', 'music_video', 'song') and v['duration'] >= 60:
        mutations.append({'entityKey': 'heatmap-' + vid, 'type': 'ENTITY_MUTATION_TYPE_REPLACE', 'payload': heatmap(v)})
    if v.get('hype'):
        mutations.append({'entityKey': 'hype-' + vid, 'type': 'ENTITY_MUTATION_TYPE_REPLACE', 'payload': {'hypePointsEntity': {
            'key': 'hype-' + vid, 'expandedRollFromNumber': {'text': f'{v["hype"] - 1:,}'}, 'expandedRollToNumber': {'text': f'{v["hype"]:,}'}}}})
    results = [primary, secondary, comments]
    if r.mobile:
        contents = {'singleColumnWatchNextResults': {'results': {'results': {'contents': results + [
            {'itemSectionRenderer': {'sectionIdentifier': 'related-items', 'contents': related(vid, 0)}}]}}}}
    else:
        contents = {'twoColumnWatchNextResults': {'results': {'results': {'contents': results}},
                                                  'secondaryResults': {'secondaryResults': {'results': related(vid, 0)}}}}
    top = contents['singleColumnWatchNextResults' if r.mobile else 'twoColumnWatchNextResults']
    if live:
        top['conversationBar'] = {'liveChatRenderer': {'isReplay': False, 'continuations': [{'reloadContinuationData': {'continuation': tok(k='chat', v=vid)}}]}}
    pid = r.body.get('playlistId')
    if pid in PLAYLISTS:
        ids = [x for x in PLAYLISTS[pid]['videos'] if x in VIDEOS]
        top['playlist'] = {'playlist': {'playlistId': pid, 'title': PLAYLISTS[pid]['title'], 'currentIndex': ids.index(vid) if vid in ids else 0,
                                        'contents': [{'playlistPanelVideoRenderer': {
                                            'videoId': x, 'title': simple(VIDEOS[x]['title']), 'longBylineText': byline(VIDEOS[x]['channel']),
                                            'thumbnail': vthumbs(x), 'lengthText': simple(clock(VIDEOS[x]['duration'])), 'selected': x == vid,
                                            'navigationEndpoint': ep_watch(x, pid, i)}} for i, x in enumerate(ids)]}}
    return {'currentVideoEndpoint': ep_watch(vid, pid), 'contents': contents,
            'frameworkUpdates': {'entityBatchUpdate': {'mutations': mutations}}}

def player(r):
    vid = r.body.get('videoId')
    v = VIDEOS.get(vid)
    if not v:
        return {'playabilityStatus': {'status': 'ERROR', 'reason': 'This video is unavailable'}}
    live, dur = v['kind'] == 'live', v['duration'] or 3600
    w = WHO[v['channel']]
    clen = wav_size(dur)
    fmt = {'itag': 140, 'url': media_url(vid, 140, dur, clen), 'mimeType': 'audio/wav; codecs="1"', 'bitrate': RATE * 16,
           'averageBitrate': RATE * 16, 'contentLength': str(clen), 'approxDurationMs': str(dur * 1000), 'quality': 'tiny',
           'audioQuality': 'AUDIO_QUALITY_LOW', 'audioSampleRate': str(RATE), 'audioChannels': 1, 'lastModified': str(int(v['ts'] * 1e6))}
    stats = f'cl=1&docid={vid}&ei={tok(v=vid)[:16]}&fexp=&ns=yt&plid={hashlib.md5(vid.encode()).hexdigest()[:16]}&el=detailpage&len={dur}&of=standin&vm=standin'
    # Every video has 140 and 251 (YouTube's AAC and Opus audio, which MeeTune pre-caches by default): the WAV here.
    out = {'playabilityStatus': {'status': 'OK', 'playableInEmbed': True},
           'streamingData': {'expiresInSeconds': '21540', 'formats': [dict(fmt, itag=18)], 'adaptiveFormats': [fmt, dict(fmt, itag=251, url=media_url(vid, 251, dur, clen))]},
           'playbackTracking': {'videostatsPlaybackUrl': {'baseUrl': 'https://s.youtube.com/api/stats/playback?' + stats},
                                'videostatsWatchtimeUrl': {'baseUrl': 'https://s.youtube.com/api/stats/watchtime?' + stats}},
           'videoDetails': {'videoId': vid, 'title': v['title'], 'lengthSeconds': str(v['duration']), 'channelId': w['id'], 'author': w['name'],
                            'shortDescription': v['description'], 'thumbnail': vthumbs(vid, tuple(VI_SIZES)[:5]), 'viewCount': str(v['views']),
                            'keywords': words(v['title'])[:5], 'isOwnerViewing': False, 'isCrawlable': True, 'allowRatings': True,
                            'isPrivate': False, 'isUnpluggedCorpus': False, 'isLiveContent': live},
           'microformat': {'playerMicroformatRenderer': {
               'title': simple(v['title']), 'description': simple(v['description']), 'lengthSeconds': str(v['duration']),
               'ownerProfileUrl': 'http://www.youtube.com/' + w['handle'], 'externalChannelId': w['id'], 'ownerChannelName': w['name'],
               'isFamilySafe': True, 'isUnlisted': False, 'viewCount': str(v['views']), 'category': 'Music' if v.get('song') else 'People & Blogs',
               'publishDate': datetime.datetime.fromtimestamp(v['ts']).astimezone().isoformat(timespec='seconds'),
               'uploadDate': datetime.datetime.fromtimestamp(v['ts']).astimezone().isoformat(timespec='seconds'),
               'thumbnail': vthumbs(vid, ('maxresdefault',))}}}
    if v.get('song'):
        out['videoDetails']['musicVideoType'] = 'MUSIC_VIDEO_TYPE_' + ('ATV' if v['kind'] == 'song' else 'OMV')
    if live:
        out['videoDetails'].update(isLive=True)
        out['microformat']['playerMicroformatRenderer']['liveBroadcastDetails'] = {'isLiveNow': True, 'startTimestamp': out['microformat']['playerMicroformatRenderer']['publishDate']}
        return out
    init, sidx = fmp4_head(dur)
    size = fmp4_size(dur)
    out['streamingData']['adaptiveFormats'].append(dict(fmt, itag=139, url=media_url(vid, 139, dur, size, 'audio/mp4'), mimeType='audio/mp4; codecs="ipcm"',
        bitrate=RATE * 8, averageBitrate=RATE * 8, contentLength=str(size), initRange={'start': '0', 'end': str(len(init) - 1)},
        indexRange={'start': str(len(init)), 'end': str(len(init) + len(sidx) - 1)}))
    n = max(1, min(200, dur // 5))
    interval = int(dur * 1000 / n)
    out['storyboards'] = {'playerStoryboardSpecRenderer': {'recommendedLevel': 2, 'spec': '|'.join([
        f'https://i.ytimg.com/sb/{vid}/storyboard3_L$L/$N.jpg?sqp=standin', '48#27#100#10#10#0#default#rs$standin',
        f'80#45#{n}#10#10#{interval}#M$M#rs$standin', f'160#90#{n}#5#5#{interval}#M$M#rs$standin'])}}
    out['captions'] = {'playerCaptionsTracklistRenderer': {'captionTracks': [{
        'baseUrl': f'https://www.youtube.com/api/timedtext?v={vid}&caps=asr&hl=en&kind=asr&lang=en&signature=standin',
        'name': simple('English (auto-generated)'), 'vssId': 'a.en', 'languageCode': 'en', 'kind': 'asr', 'isTranslatable': True}],
        'translationLanguages': [{'languageCode': c, 'languageName': simple(n)} for c, n in (('de', 'German'), ('es', 'Spanish'), ('fr', 'French'))]}}
    return out

def resolve_url(r):
    u = urllib.parse.urlsplit(r.body.get('url', ''))
    path, q = u.path.rstrip('/'), urllib.parse.parse_qs(u.query)
    m = re.match(r'/(@[\w.-]+)', path) or re.match(r'/channel/(UC[\w-]{22})', path)
    if m:
        cid = HANDLES.get(m[1].lower()) or (m[1] if m[1] in WHO else None) or raise_(404)
        return {'endpoint': dict(ep_browse(cid, url='/' + WHO[cid]['handle']))}
    vid = q.get('v', [None])[0] or (path.split('/')[-1] if re.match(r'/shorts/|^/[\w-]{11}$', path) else None)
    if vid in VIDEOS:
        return {'endpoint': ep_reel(vid) if '/shorts/' in path else ep_watch(vid)}
    m = re.match(r'/post/([\w-]+)', path)
    if m and m[1] in POST:
        return {'endpoint': ep_browse('FEpost_detail', post_params(POST[m[1]]), path)}
    raise ApiError(404)

# ---------------------------------------------------------------- account, notifications, subscriptions, likes, chat

def account_menu(r):
    if not r.signed:
        return {'actions': [{'openPopupAction': {'popup': {'multiPageMenuRenderer': {'sections': [{'multiPageMenuSectionRenderer': {
            'items': [{'compactLinkRenderer': {'title': simple('Sign in')}}]}}]}}}}]}
    return {'actions': [{'openPopupAction': {'popupType': 'DROPDOWN', 'popup': {'multiPageMenuRenderer': {
        'header': {'activeAccountHeaderRenderer': {'accountName': simple(ME['name']), 'accountPhoto': avatar(ME['id']),
                                                   'channelHandle': simple(ME['handle']), 'email': simple(ME['email'])}},
        'sections': [{'multiPageMenuSectionRenderer': {'items': [{'compactLinkRenderer': {'title': simple('Your channel'),
                                                                                          'navigationEndpoint': ep_channel(ME['id'])}}]}}]}}}}]}

def notification_renderer(n):
    w = WHO[n['channel']]
    v, p = VIDEOS.get(n.get('video')), POST.get(n.get('post'))
    kind = n['kind']
    quote = lambda c: f'\u201c{c[:60]}\u201d'
    if kind == 'post':
        text = f'{w["name"]} posted: {p["text"][:80]}'
        endpoint = dict(ep_browse('FEpost_detail', post_params(p), f'/post/{p["id"]}'))
    elif kind == 'mention':
        text = f'{w["name"]} mentioned you: {quote(p["text"])}'
        endpoint = {'commandMetadata': {'webCommandMetadata': {'url': f'/channel/{p["channel"]}/community?lb={p["id"]}', 'webPageType': 'WEB_PAGE_TYPE_BROWSE'}},
                    'getCommentsFromInboxCommand': {'externalChannelId': p['channel'], 'postId': p['id']}}
    elif kind == 'reply':
        text = f'{w["name"]} replied to your comment on {quote(v["title"])}'
        endpoint = {'commandMetadata': {'webCommandMetadata': {'url': f'/watch?v={v["id"]}&lc=standin', 'webPageType': 'WEB_PAGE_TYPE_WATCH'}},
                    'getCommentsFromInboxCommand': {'videoId': v['id']}}
    else:
        text = {'live': f'{w["name"]} is live: {v["title"]}', 'short': f'{w["name"]} uploaded a Short: {v["title"]}'}.get(kind, f'{w["name"]} uploaded: {v["title"]}')
        endpoint = ep_reel(v['id']) if kind == 'short' else ep_watch(v['id'])
    out = {'thumbnail': avatar(w['id']), 'shortMessage': simple(text), 'sentTimeText': simple(ago(n['ts'])), 'navigationEndpoint': endpoint,
           'read': n['read'], 'notificationId': n['nid']}
    if v:
        out['videoThumbnail'] = vthumbs(v['id'], ('mqdefault',))
    elif p and p.get('images'):
        out['videoThumbnail'] = {'thumbnails': [{'url': gg(f'post-{p["id"]}-0', 288, 288), 'width': 288, 'height': 288}]}
    return {'notificationRenderer': out}

def notifications(r):
    offset = (untok(r.body['ctoken']) or raise_(400)).get('o', 0) if r.body.get('ctoken') else 0
    part, nxt = page(NOTIFS, offset, 6)
    items = [notification_renderer(n) for n in part]
    if nxt:
        items.append({'continuationItemRenderer': {'trigger': 'CONTINUATION_TRIGGER_ON_ITEM_SHOWN', 'continuationEndpoint': {
            'commandMetadata': {'webCommandMetadata': {'sendPost': True, 'apiUrl': '/youtubei/v1/notification/get_notification_menu'}},
            'getNotificationMenuEndpoint': {'ctoken': tok(k='notif', o=nxt)}}}})
    if offset:
        return {'actions': [{'appendContinuationItemsAction': {'continuationItems': items}}]}
    return {'actions': [{'openPopupAction': {'popupType': 'DROPDOWN', 'popup': {'multiPageMenuRenderer': {
        'header': {'simpleMenuHeaderRenderer': {'title': simple('Notifications')}}, 'style': 'MULTI_PAGE_MENU_STYLE_TYPE_NOTIFICATIONS',
        'sections': [{'multiPageMenuNotificationSectionRenderer': {'items': items}}]}}}}]}

def subscribe(r, on):
    ids = r.body.get('channelIds') or raise_(400)
    for cid in ids:
        if cid not in WHO:
            raise ApiError(404)
        if on and cid not in SUBS:
            SUBS.append(cid)
        if not on and cid in SUBS:
            SUBS.remove(cid)
    return {'actions': [{'updateSubscribeButtonAction': {'subscribed': on, 'channelId': cid}} for cid in ids]}

def like(r, action):
    t = r.body.get('target') or raise_(400)
    x = t.get('videoId') or t.get('playlistId') or raise_(400)
    if x not in VIDEOS and x not in MPL and x not in ALBUM_OF_LIST and x not in PLAYLISTS:
        raise ApiError(404)
    if action == 'removelike':
        RATING.pop(x, None)
    else:
        RATING[x] = (action.upper(), time.time())
    return {'actions': [{'addToToastAction': {'item': {'notificationTextRenderer': {'successResponseText': runs('Saved' if action == 'like' else 'Removed')}}}}]}

def chat_message(m):
    w = WHO[m['author']]
    return {'liveChatTextMessageRenderer': {'id': 'chat-' + hashlib.md5(f'{m["ts"]}{m["text"]}'.encode()).hexdigest()[:20],
                                            'message': runs(m['text']), 'authorName': simple(w['name']), 'authorPhoto': avatar(w['id']),
                                            'timestampUsec': str(int(m['ts'] * 1e6)), 'authorExternalChannelId': w['id']}}

def chat_page(t):
    msgs = CHAT.get(t.get('v'), [])
    offset = t.get('o', 0)
    return {'continuationContents': {'liveChatContinuation': {
        'continuations': [{'timedContinuationData': {'continuation': tok(k='chat', v=t.get('v'), o=len(msgs)), 'timeoutMs': 5000}}],
        'actions': [{'addChatItemAction': {'item': chat_message(m)}} for m in msgs[offset:]]}}}

def send_chat(r):
    try:
        inner = b64d(urllib.parse.unquote(b64d(r.body.get('params', '')).decode('ascii')))
    except (UnicodeDecodeError, ValueError):
        raise ApiError(400)
    vid = (pb_get(inner, 1, 5, 2) or b'').decode('ascii', 'replace')
    text = ''.join(s.get('text', '') for s in (r.body.get('richMessage') or {}).get('textSegments', [])).strip()
    if VIDEOS.get(vid, {}).get('kind') != 'live':
        return {'actions': [{'showLiveChatActionErrorAction': {'errorText': runs('Chat is disabled for this video.')}}]}
    if not text:
        raise ApiError(400)
    m = {'author': ME['id'], 'text': text, 'ts': time.time()}
    CHAT.setdefault(vid, []).append(m)
    return {'actions': [{'addChatItemAction': {'item': chat_message(m), 'clientId': r.body.get('clientMessageId', '')}}]}

# ---------------------------------------------------------------- music: rows, tiles and shelves

def m_thumb(thumbs):
    return {'musicThumbnailRenderer': {'thumbnail': thumbs, 'thumbnailCrop': 'MUSIC_THUMBNAIL_CROP_UNSPECIFIED',
                                       'thumbnailScale': 'MUSIC_THUMBNAIL_SCALE_ASPECT_FIT'}}

def m_artists(ids):
    out = []
    for i, a in enumerate(ids):
        out += ([{'text': ' & '}] if i else []) + [link(WHO[a]['name'], ep_channel(a, True))]
    return out

def m_album_run(s):
    al = ALBUMS[s['album']]
    return link(al['title'], ep_browse(al['id'], page_type='ALBUM'))

def song_art(s):
    return art('album-' + s['album'])

def flex(*cols):
    return [{'musicResponsiveListItemFlexColumnRenderer': {'text': c, 'displayPriority': 'MUSIC_RESPONSIVE_LIST_ITEM_COLUMN_DISPLAY_PRIORITY_HIGH'}} for c in cols]

def song_row(s, playlist=None, typed=False, video=False, index=None):
    """A song (or, with video, its music video) as a list row."""
    vid = s['video'] if video else s['id']
    dur = VIDEOS[vid]['duration']
    watch = ep_watch(vid, playlist, index, 'OMV' if video else 'ATV')
    meta = [{'text': 'Video' if video else 'Song'}, SEP] if typed else []
    meta += m_artists(s['artists']) + ([SEP, {'text': views(VIDEOS[vid]['views'])}] if video else [SEP, m_album_run(s)])
    meta += [SEP, {'text': clock(dur)}] if typed or video else []
    r = {'thumbnail': m_thumb(vthumbs(vid) if video else song_art(s)), 'flexColumns': flex({'runs': [link(s['title'], watch)]}, {'runs': meta}),
         'overlay': {'musicItemThumbnailOverlayRenderer': {'content': {'musicPlayButtonRenderer': {'playNavigationEndpoint': watch}}}},
         'playlistItemData': {'videoId': vid}, 'flexColumnDisplayStyle': 'MUSIC_RESPONSIVE_LIST_ITEM_FLEX_COLUMN_DISPLAY_STYLE_TWO_LINE_STACK'}
    if not typed and not video:
        r['fixedColumns'] = [{'musicResponsiveListItemFixedColumnRenderer': {'text': runs(clock(dur)), 'size': 'MUSIC_RESPONSIVE_LIST_ITEM_FIXED_COLUMN_SIZE_SMALL'}}]
    if s.get('explicit'):
        r['badges'] = [{'musicInlineBadgeRenderer': {'icon': {'iconType': 'MUSIC_EXPLICIT_BADGE'}, 'accessibilityData': {'accessibilityData': {'label': 'Explicit'}}}}]
    if index is not None:
        r['index'] = runs(str(index + 1))
    return {'musicResponsiveListItemRenderer': r}

def browse_row(title, endpoint, sub, thumbs):
    return {'musicResponsiveListItemRenderer': {'thumbnail': m_thumb(thumbs), 'navigationEndpoint': endpoint,
                                                'flexColumns': flex({'runs': [{'text': title}]}, {'runs': sub})}}

def tile(title, endpoint, sub, thumbs, wide=False):
    return {'musicTwoRowItemRenderer': {'title': runs(link(title, endpoint)), 'subtitle': {'runs': sub}, 'navigationEndpoint': endpoint,
                                        'thumbnailRenderer': m_thumb(thumbs), 'aspectRatio': 'MUSIC_TWO_ROW_ITEM_THUMBNAIL_ASPECT_RATIO_'
                                                                                            + ('RECTANGLE_16_9' if wide else 'SQUARE')}}

def album_songs(aid):
    return [s for s in SONGS.values() if s['album'] == aid]

def album_tile(al):
    return tile(al['title'], ep_browse(al['id'], page_type='ALBUM'), [{'text': al['type']}, SEP] + m_artists([al['artist']]) + [SEP, {'text': str(al['year'])}],
                art('album-' + al['id']))

def playlist_tile(pid):
    title, author, songs, _ = m_list(pid)
    return tile(title, ep_browse('VL' + pid, page_type='PLAYLIST'), [{'text': 'Playlist'}, SEP, {'text': author}, SEP, {'text': f'{len(songs)} songs'}],
                art('playlist-' + pid))

def artist_tile(aid):
    return tile(WHO[aid]['name'], ep_channel(aid, True), [{'text': f'{short(WHO[aid]["subscribers"])} subscribers'}], art('artist-' + aid))

def song_tile(s):
    return tile(s['title'], ep_watch(s['id'], mtype='ATV'), [{'text': 'Song'}, SEP] + m_artists(s['artists']), song_art(s))

def video_tile(s):
    return tile(s['title'], ep_watch(s['video'], mtype='OMV'), m_artists(s['artists']) + [SEP, {'text': views(VIDEOS[s['video']]['views'])}],
                vthumbs(s['video']), wide=True)

def mix_tile(title, seed):
    return tile(title, ep_watch(seed['id'], 'RDAMVM' + seed['id'], mtype='ATV'), m_artists(seed['artists']) + [{'text': ' and more'}], song_art(seed))

def mood_button(m):
    return {'musicNavigationButtonRenderer': {'buttonText': runs(m['title']), 'solid': {'leftStripeColor': m['color']},
                                              'clickCommand': ep_browse('FEmusic_moods_and_genres_category', tok(mood=m['id']))}}

def carousel(title, items, more=None, strapline=None):
    head = {'title': runs(title)}
    if more:
        head['moreContentButton'] = {'buttonRenderer': {'text': runs('More'), 'navigationEndpoint': more}}
    if strapline:
        head['strapline'] = runs(strapline)
    return {'musicCarouselShelfRenderer': {'header': {'musicCarouselShelfBasicHeaderRenderer': head}, 'contents': items}} if items else None

def music_page(sections, header=None, two_column=False):
    sections = [x for x in sections if x]
    if two_column:
        out = {'contents': {'twoColumnBrowseResultsRenderer': {
            'tabs': [{'tabRenderer': {'selected': True, 'content': {'sectionListRenderer': {'contents': [header]}}}}],
            'secondaryContents': {'sectionListRenderer': {'contents': sections}}}}}
    else:
        out = {'contents': {'singleColumnBrowseResultsRenderer': {'tabs': [{'tabRenderer': {'selected': True, 'content': {
            'sectionListRenderer': {'contents': sections}}}}]}}}
        if header:
            out['header'] = header
    return out

def daily(seed, items):
    # The stand-in's picks of its one day: the same order whatever the date, so a test's song stays on the shelf.
    return sorted(items, key=lambda x: hashlib.md5(f'{seed}{x["id"]}'.encode()).digest())

def recent_songs():
    out = []
    for x, _ in sorted(HISTORY, key=lambda h: -h[1]):
        s = SONGS.get(VIDEOS.get(x, {}).get('song'))
        if s and s not in out:
            out.append(s)
    return out

def radio_songs(seed):
    others = [s for s in SONGS.values() if s is not seed]
    others.sort(key=lambda s: (-(3 * len(set(s['artists']) & set(seed['artists'])) + len(set(s['moods']) & set(seed['moods']))),
                               hashlib.md5((seed['id'] + s['id']).encode()).digest()))
    return [seed] + others

def m_list(pid, signed=True):
    """(title, author, songs, owned) of a music playlist id, or a 404."""
    if pid == 'LM':
        return 'Liked Music', ME['name'], [SONGS[VIDEOS[x]['song']] for x in liked(lambda x: VIDEOS.get(x, {}).get('song'))] if signed else [], True
    if pid.startswith('RDAMVM') and VIDEOS.get(pid[6:], {}).get('song'):
        seed = SONGS[VIDEOS[pid[6:]]['song']]
        return f'{seed["title"]} radio', 'YouTube Music', radio_songs(seed), False
    if pid in MPL:
        pl = MPL[pid]
        return pl['title'], ME['name'] if pl['author'] == 'me' else pl['author'], [SONGS[x] for x in pl['songs'] if x in SONGS], pl['author'] == 'me'
    if pid in ALBUM_OF_LIST:
        al = ALBUM_OF_LIST[pid]
        return al['title'], WHO[al['artist']]['name'], album_songs(al['id']), False
    raise ApiError(404)

def detail_header(title, subtitle, second, strapline, thumbs, save=None, description=''):
    h = {'title': runs(title), 'subtitle': runs(*subtitle), 'secondSubtitle': runs(*second), 'thumbnail': m_thumb(thumbs),
         'description': {'musicDescriptionShelfRenderer': {'description': runs(description)}}}
    if strapline:
        h['straplineTextOne'] = {'runs': strapline}
    if save:
        h['buttons'] = [{'likeButtonRenderer': {'target': {'playlistId': save}, 'likeStatus': rating(save), 'likesAllowed': True}}]
    return {'musicResponsiveHeaderRenderer': h}

def minutes(songs):
    total = sum(s['duration'] for s in songs)
    return f'{total // 3600} hr {total % 3600 // 60} min' if total >= 3600 else f'{total // 60} minutes'

def m_playlist(r, pid):
    title, author, songs, owned = m_list(pid, r.signed)
    rows = [song_row(s, pid) for s in songs]
    header = detail_header(title, ['Playlist', ' \u2022 ', time.strftime('%Y')], [f'{len(songs)} songs', ' \u2022 ', minutes(songs)],
                           [{'text': author}], art('playlist-' + pid), pid if not owned and (pid in MPL or pid in ALBUM_OF_LIST) else None)
    shelf = {'musicPlaylistShelfRenderer': {'playlistId': pid, 'contents': paged(rows, 0, 5, k='mpl', l=pid)}}
    return music_page([shelf], header, two_column=True)

def m_album(r, aid):
    al = ALBUMS.get(aid) or raise_(404)
    songs = album_songs(aid)
    header = detail_header(al['title'], [al['type'], ' \u2022 ', str(al['year'])], [f'{len(songs)} songs', ' \u2022 ', minutes(songs)],
                           m_artists([al['artist']]), art('album-' + aid), al['playlist'], f'{al["title"]} by {WHO[al["artist"]]["name"]}.')
    shelf = {'musicShelfRenderer': {'contents': [song_row(s, al['playlist'], index=i) for i, s in enumerate(songs)]}}
    return music_page([shelf], header, two_column=True)

def m_artist(r, aid):
    w = WHO[aid]
    songs = sorted((s for s in SONGS.values() if aid in s['artists']), key=lambda s: -s['plays'])
    albums = [a for a in ALBUMS.values() if a['artist'] == aid]
    header = {'musicImmersiveHeaderRenderer': {
        'title': runs(w['name']), 'description': runs(w['description']), 'thumbnail': m_thumb(art('artist-' + aid, (540, 1080))),
        'subscriptionButton': {'subscribeButtonRenderer': {'subscribed': aid in SUBS, 'channelId': aid, 'subscriberCountText': runs(short(w['subscribers']))}},
        'startRadioButton': {'buttonRenderer': {'navigationEndpoint': ep_watch(songs[0]['id'], 'RDAMVM' + songs[0]['id'])}} if songs else None}}
    return music_page([
        {'musicShelfRenderer': {'title': runs('Top songs'), 'contents': [song_row(s) for s in songs[:5]]}} if songs else None,
        carousel('Albums', [album_tile(a) for a in albums if a['type'] != 'Single']),
        carousel('Singles', [album_tile(a) for a in albums if a['type'] == 'Single']),
        carousel('Videos', [video_tile(s) for s in songs if s.get('video')]),
        carousel('Fans might also like', [artist_tile(a) for a in WHO if WHO[a]['kind'] == 'artist' and a != aid])], header)

def home_shelves(mood, signed):
    songs = [s for s in SONGS.values() if not mood or mood in s['moods']]
    picks = daily('picks', songs)
    history = recent_songs() if signed else []
    artists = sorted({a for s in songs for a in s['artists']}, key=lambda a: -WHO[a]['subscribers'])
    lists = [p for p in MPL if MPL[p]['author'] != 'me' and (not mood or any(mood in SONGS[x]['moods'] for x in MPL[p]['songs']))]
    saved = liked(lambda x: x in MPL) + [p for p in MPL if MPL[p]['author'] == 'me' and rating(p) != 'LIKE']
    return [x for x in (
        carousel('Listen again', [song_tile(s) for s in history[:8]]),
        carousel('Quick picks', [song_row(s) for s in picks[:8]], strapline='Start radio from a song'),
        carousel('Mixed for you', [mix_tile(f'{WHO[a]["name"]} Mix', max((s for s in songs if a in s['artists']), key=lambda s: s['plays'])) for a in artists],
                 more=ep_browse('FEmusic_mixed_for_you')),
        carousel('Albums for you', [album_tile(a) for a in daily('albums', ALBUMS.values()) if any(s in songs for s in album_songs(a['id']))]),
        carousel('Recommended playlists', [playlist_tile(p) for p in lists]),
        carousel('Music videos for you', [video_tile(s) for s in picks if s.get('video')]),
        carousel('Artists you might like', [artist_tile(a) for a in artists]),
        carousel('From your library', [playlist_tile(p) for p in saved] if signed else [])) if x]

def m_home(r, mood, offset):
    part, nxt = page(home_shelves(mood, r.signed), offset, 3)
    conts = [{'nextContinuationData': {'continuation': tok(k='mhome', m=mood, o=nxt), 'clickTrackingParams': ''}}] if nxt else []
    if offset:
        return {'continuationContents': {'sectionListContinuation': {'contents': part, 'continuations': conts}}}
    chips = [{'chipCloudChipRenderer': {'text': runs(m['title']), 'isSelected': m['id'] == mood, 'uniqueId': m['title'],
                                        'navigationEndpoint': ep_browse('FEmusic_home', tok(mood=m['id']))}} for m in MOODS.values()]
    out = music_page(part)
    sl = out['contents']['singleColumnBrowseResultsRenderer']['tabs'][0]['tabRenderer']['content']['sectionListRenderer']
    sl['header'] = {'chipCloudRenderer': {'chips': chips}}
    if conts:
        sl['continuations'] = conts
    return out

def library_tiles(bid, signed):
    if not signed:
        return []
    lists = liked(lambda x: x in MPL) + [p for p in MPL if MPL[p]['author'] == 'me' and rating(p) != 'LIKE']
    albums = [ALBUM_OF_LIST[x] for x in liked(lambda x: x in ALBUM_OF_LIST)]
    if bid.startswith('FEmusic_liked_albums'):
        return [album_tile(a) for a in albums]
    if 'artists' in bid:
        return [artist_tile(a) for a in dict.fromkeys(a for s in m_list('LM')[2] for a in s['artists'])]
    tiles = [playlist_tile(p) for p in lists]
    if bid.startswith('FEmusic_library_landing'):
        tiles = [tile('Liked Music', ep_browse('VLLM', page_type='PLAYLIST'), [{'text': 'Auto playlist'}], art('playlist-LM'))] + tiles + [album_tile(a) for a in albums]
    return tiles

def m_library(r, bid):
    if bid.startswith('FEmusic_liked_videos'):
        rows = [song_row(s, 'LM') for s in m_list('LM', r.signed)[2]]
        return music_page([{'musicShelfRenderer': {'contents': paged(rows, 0, 3, k='mlibrows')}}])
    part, nxt = page(library_tiles(bid, r.signed), 0, 3)
    grid = {'items': part, 'header': {'gridHeaderRenderer': {'title': runs('Library')}}}
    if nxt:
        grid['continuations'] = [{'nextContinuationData': {'continuation': tok(k='mlib', b=bid, o=nxt)}}]
    return music_page([{'itemSectionRenderer': {'contents': [{'gridRenderer': grid}]}}])

def m_history(r):
    groups = {}
    today = datetime.date.today()
    for x, ts in sorted(HISTORY, key=lambda h: -h[1]) if r.signed else []:
        d = (today - datetime.date.fromtimestamp(ts)).days
        name = 'Today' if d == 0 else 'Yesterday' if d == 1 else 'This week' if d < 7 else 'Earlier'
        s = SONGS.get(VIDEOS.get(x, {}).get('song'))
        row = s and song_row(s, video=x != s['id'])
        if row and row not in groups.setdefault(name, []):
            groups[name].append(row)
    return music_page([{'musicShelfRenderer': {'title': runs(g), 'contents': rows}} for g, rows in groups.items()])

def m_browse(r):
    if r.token:
        return continuation(r)
    bid, params = r.body.get('browseId', ''), r.body.get('params')
    mood = (untok(params) or {}).get('mood') if params else None
    if bid == 'FEmusic_home':
        return m_home(r, mood if mood in MOODS else None, 0)
    if bid == 'FEmusic_explore':
        return music_page([
            carousel('New albums & singles', [album_tile(a) for a in sorted(ALBUMS.values(), key=lambda a: -a['year'])]),
            carousel('Moods & genres', [mood_button(m) for m in MOODS.values()], more=ep_browse('FEmusic_moods_and_genres')),
            carousel('Trending', [song_row(s) for s in sorted(SONGS.values(), key=lambda s: -s['plays'])[:10]]),
            carousel('New music videos', [video_tile(s) for s in SONGS.values() if s.get('video')])])
    if bid == 'FEmusic_moods_and_genres':
        return music_page([{'gridRenderer': {'header': {'gridHeaderRenderer': {'title': runs('Moods & moments')}},
                                             'items': [mood_button(m) for m in MOODS.values()]}}],
                          {'musicHeaderRenderer': {'title': runs('Moods & genres')}})
    if bid == 'FEmusic_moods_and_genres_category':
        m = MOODS.get(mood) or raise_(404)
        songs = [s for s in SONGS.values() if m['id'] in s['moods']]
        return music_page([carousel(f'{m["title"]} songs', [song_row(s) for s in songs]),
                           carousel('Playlists', [playlist_tile(p) for p in MPL if MPL[p]['author'] != 'me'
                                                  and any(m['id'] in SONGS[x]['moods'] for x in MPL[p]['songs'])])],
                          {'musicHeaderRenderer': {'title': runs(m['title'])}})
    if bid == 'FEmusic_mixed_for_you':
        seeds = recent_songs() or daily('supermix', SONGS.values())
        tiles = [mix_tile('My Supermix', seeds[0])] + [mix_tile(f'{WHO[a]["name"]} Mix', max((s for s in SONGS.values() if a in s['artists']), key=lambda s: s['plays']))
                                                        for a in WHO if WHO[a]['kind'] == 'artist'] + [
            mix_tile(f'{m["title"]} Mix', daily(m['id'], [s for s in SONGS.values() if m['id'] in s['moods']])[0]) for m in MOODS.values()]
        return music_page([{'gridRenderer': {'header': {'gridHeaderRenderer': {'title': runs('Mixed for you')}}, 'items': tiles}}],
                          {'musicHeaderRenderer': {'title': runs('Mixed for you')}})
    if bid.startswith('FEmusic_history'):
        return m_history(r)
    if bid.startswith('FEmusic_library') or bid.startswith('FEmusic_liked'):
        return m_library(r, bid)
    if bid.startswith('VL'):
        return m_playlist(r, bid[2:])
    if bid.startswith('MPREb_'):
        return m_album(r, bid)
    if WHO.get(bid, {}).get('kind') == 'artist':
        return m_artist(r, bid)
    raise ApiError(404)

MFILTERS = {1: 'songs', 2: 'videos', 3: 'albums', 4: 'artists', 5: 'playlists'}
MTITLES = {'songs': 'Songs', 'videos': 'Videos', 'albums': 'Albums', 'artists': 'Artists', 'playlists': 'Community playlists'}

def m_filter_param(kind):
    n = next(k for k, v in MFILTERS.items() if v == kind)
    return b64e(pb_write([(2, pb_write([(17, pb_write([(n, 1)]))]))]))

def m_filter(params):
    for field, value in pb_read(pb_get(b64d(params), 2, 17) or b'') if params else []:
        if field in MFILTERS and value:
            return MFILTERS[field]
    return None

def m_matches(q, kind):
    names = lambda ids: ' '.join(WHO[a]['name'] for a in ids)
    if kind in ('songs', 'videos'):
        found = [s for s in SONGS.values() if (kind == 'songs' or s.get('video')) and matches(q, s['title'], names(s['artists']), ALBUMS[s['album']]['title'])]
        found.sort(key=lambda s: (-score(q, s['title']), -s['plays']))
        return [song_row(s, typed=False, video=kind == 'videos') for s in found], found
    if kind == 'albums':
        found = [a for a in ALBUMS.values() if matches(q, a['title'], WHO[a['artist']]['name'])]
        return [browse_row(a['title'], ep_browse(a['id'], page_type='ALBUM'), [{'text': a['type']}, SEP] + m_artists([a['artist']]) + [SEP, {'text': str(a['year'])}],
                           art('album-' + a['id'])) for a in found], found
    if kind == 'artists':
        found = [WHO[a] for a in WHO if WHO[a]['kind'] == 'artist' and matches(q, WHO[a]['name'])]
        return [browse_row(w['name'], ep_channel(w['id'], True), [{'text': 'Artist'}, SEP, {'text': f'{short(w["subscribers"])} subscribers'}],
                           art('artist-' + w['id'])) for w in found], found
    found = [p for p in MPL if MPL[p]['author'] != 'me' and matches(q, MPL[p]['title'], MPL[p]['author'])]
    return [browse_row(MPL[p]['title'], ep_browse('VL' + p, page_type='PLAYLIST'), [{'text': 'Playlist'}, SEP, {'text': MPL[p]['author']}, SEP,
                                                                                   {'text': f'{len(MPL[p]["songs"])} songs'}], art('playlist-' + p)) for p in found], found

def m_search(r):
    if r.token:
        return continuation(r)
    q, kind = r.body.get('query', '').strip(), m_filter(r.body.get('params'))
    if q:
        SEARCHES.append(q)
    if kind:
        rows, _ = m_matches(q, kind)
        part, nxt = page(rows, 0, 10)
        shelf = {'title': runs(MTITLES[kind]), 'contents': part}
        if nxt:
            shelf['continuations'] = [{'nextContinuationData': {'continuation': tok(k='msearch', q=q, f=kind, o=nxt)}}]
        sections = [{'musicShelfRenderer': shelf}] if part else []
    else:
        sections = []
        songs = m_matches(q, 'songs')[1]
        artists = [w for w in m_matches(q, 'artists')[1] if w['name'].lower() == q.lower()]
        if artists:
            w = artists[0]
            sections.append({'musicCardShelfRenderer': {
                'header': {'musicCardShelfHeaderBasicRenderer': {'title': runs('Top result')}}, 'title': runs(link(w['name'], ep_channel(w['id'], True))),
                'subtitle': runs('Artist', SEP, f'{short(w["subscribers"])} subscribers'), 'thumbnail': m_thumb(art('artist-' + w['id'])),
                'onTap': ep_channel(w['id'], True), 'contents': [song_row(s, typed=True) for s in songs if w['id'] in s['artists']][:3]}})
        elif songs:
            s, video = songs[0], bool(songs[0].get('video'))
            vid = s['video'] if video else s['id']
            watch = ep_watch(vid, mtype='OMV' if video else 'ATV')
            card = {'header': {'musicCardShelfHeaderBasicRenderer': {'title': runs('Top result')}}, 'title': runs(link(s['title'], watch)),
                    'subtitle': {'runs': [{'text': 'Video' if video else 'Song'}, SEP] + m_artists(s['artists']) + [SEP, {'text': views(VIDEOS[vid]['views'])}]},
                    'thumbnail': m_thumb(vthumbs(vid) if video else song_art(s)), 'onTap': watch, 'contents': []}
            if s.get('explicit'):
                card['subtitleBadges'] = [{'musicInlineBadgeRenderer': {'icon': {'iconType': 'MUSIC_EXPLICIT_BADGE'}}}]
            sections.append({'musicCardShelfRenderer': card})
        for k in MFILTERS.values():
            rows = m_matches(q, k)[0]
            if rows:
                sections.append({'musicShelfRenderer': {'title': runs(MTITLES[k]), 'contents': rows[:3], 'bottomText': runs('Show all'),
                                                        'bottomEndpoint': {'searchEndpoint': {'query': q, 'params': m_filter_param(k)}}}})
    if not sections:
        sections = [{'itemSectionRenderer': {'contents': [{'messageRenderer': {'text': runs('No results found')}}]}}]
    return {'contents': {'tabbedSearchResultsRenderer': {'tabs': [{'tabRenderer': {'title': 'YT Music', 'selected': True, 'content': {
        'sectionListRenderer': {'contents': sections}}}}]}}}

def m_suggest(r):
    typed = (r.body.get('input') or '').strip()
    low = typed.lower()
    history = list(dict.fromkeys(s for s in reversed(SEARCHES) if s.lower().startswith(low)))[:3]
    names = [s['title'] for s in SONGS.values()] + [WHO[a]['name'] for a in WHO if WHO[a]['kind'] == 'artist'] + [a['title'] for a in ALBUMS.values()]
    found = [n for n in dict.fromkeys(names) if low and (n.lower().startswith(low) or any(w.startswith(low) for w in n.lower().split()))
             and n.lower() not in {h.lower() for h in history}][:7 - len(history)]

    def suggestion(text):
        head = text[:len(typed)] if text.lower().startswith(low) else ''
        return {'suggestion': runs(*([head] if head else []), {'text': text[len(head):], 'bold': True}),
                'navigationEndpoint': {'searchEndpoint': {'query': text}}}
    contents = [{'searchSuggestionsSectionRenderer': {'contents': [{'historySuggestionRenderer': suggestion(h)} for h in history]
                                                      + [{'searchSuggestionRenderer': suggestion(n)} for n in found]}}]
    rows = (m_matches(typed, 'songs')[0][:2] + m_matches(typed, 'artists')[0][:1]) if low else []
    if rows:
        contents.append({'searchSuggestionsSectionRenderer': {'contents': rows}})
    return {'contents': contents}

def panel_row(s, pid, i, selected, video=False):
    vid = s['video'] if video else s['id']
    return {'playlistPanelVideoRenderer': {
        'title': runs(s['title']), 'longBylineText': {'runs': m_artists(s['artists']) + [SEP, m_album_run(s), SEP, {'text': str(ALBUMS[s['album']]['year'])}]},
        'shortBylineText': {'runs': m_artists(s['artists'])}, 'thumbnail': vthumbs(vid) if video else song_art(s),
        'lengthText': runs(clock(VIDEOS[vid]['duration'])), 'selected': selected, 'videoId': vid, 'playlistSetVideoId': f'{pid}-{i}',
        'navigationEndpoint': ep_watch(vid, pid, i, 'OMV' if video else 'ATV'), 'canReorder': True}}

def queue_rows(songs, pid, offset, current):
    rows = []
    for i, s in enumerate(songs[offset:offset + 10], offset):
        sel = current in (s['id'], s.get('video'))
        if s.get('video'):
            rows.append({'playlistPanelVideoWrapperRenderer': {'primaryRenderer': panel_row(s, pid, i, sel), 'counterpart': [{
                'counterpartRenderer': panel_row(s, pid, i, sel, video=True),
                'segmentMap': {'segment': [{'primaryVideoStartTimeMilliseconds': '0', 'counterpartVideoStartTimeMilliseconds': '0',
                                            'durationMilliseconds': str(s['duration'] * 1000)}]}}]}})
        else:
            rows.append(panel_row(s, pid, i, sel))
    return rows

def m_next(r):
    if r.token:
        t = untok(r.token) or raise_(400)
        songs = m_list(t['l'], r.signed)[2]
        nxt = t['o'] + 10 if t['o'] + 10 < len(songs) else None
        return {'continuationContents': {'playlistPanelContinuation': {'contents': queue_rows(songs, t['l'], t['o'], None),
                                                                       'continuations': [{'nextRadioContinuationData': {'continuation': tok(k='mq', l=t['l'], o=nxt)}}] if nxt else []}}}
    vid, pid = r.body.get('videoId'), r.body.get('playlistId')
    v = VIDEOS.get(vid) or raise_(404)
    seed = SONGS.get(v.get('song'))
    if not seed:   # a plain video: a queue of it and its channel's uploads
        rows = [{'playlistPanelVideoRenderer': {'title': runs(o['title']), 'longBylineText': byline(o['channel']), 'thumbnail': vthumbs(o['id']),
                                                'lengthText': runs(clock(o['duration'])), 'selected': o is v, 'videoId': o['id'],
                                                'navigationEndpoint': ep_watch(o['id'])}} for o in [v] + [u for u in uploads(v['channel'], ('video',)) if u is not v]]
        songs, pid = None, pid or 'RDAMVM' + vid
    else:
        if not pid or pid.startswith('RD'):
            pid = 'RDAMVM' + vid
        songs = m_list(pid, r.signed)[2]
        at = next((i for i, s in enumerate(songs) if s is seed), 0)
        start = max(0, min(at, len(songs) - 10)) if not pid.startswith('RD') else 0
        rows = queue_rows(songs, pid, start, vid)
    panel = {'title': m_list(pid, r.signed)[0] if songs else v['title'], 'playlistId': pid, 'contents': rows, 'isInfinite': pid.startswith('RD')}
    if songs and len(songs) > 10:
        panel['continuations'] = [{'nextRadioContinuationData': {'continuation': tok(k='mq', l=pid, o=10)}}]
    return {'currentVideoEndpoint': ep_watch(vid, pid), 'contents': {'singleColumnMusicWatchNextResultsRenderer': {'tabbedRenderer': {
        'watchNextTabbedResultsRenderer': {'tabs': [{'tabRenderer': {'title': 'Up next', 'content': {'musicQueueRenderer': {'content': {
            'playlistPanelRenderer': panel}}}}}]}}}},
        'playerOverlays': {'playerOverlayRenderer': {'actions': [{'likeButtonRenderer': {'target': {'videoId': vid}, 'likeStatus': rating(vid), 'likesAllowed': True}}]}}}

def owned(pid):
    if MPL.get(pid, {}).get('author') != 'me':
        raise ApiError(403 if pid in MPL or pid in ALBUM_OF_LIST else 404)
    return MPL[pid]

def playlist_delete(r):
    del MPL[owned(r.body.get('playlistId'))['id']]
    return {}

def my_lists(r):
    """The account's own playlists on the host asked: id -> (playlist, its video ids, the ids it can hold)."""
    if r.music:
        return {p['id']: (p, p['songs'], SONGS) for p in MPL.values() if p['author'] == 'me'}
    return {p['id']: (p, p['videos'], VIDEOS) for p in list(PLAYLISTS.values()) + [WATCH_LATER] if p['channel'] == ME['id']}

def add_to_playlist(r):
    vids = r.body.get('videoIds') or raise_(400)
    return {'contents': [{'addToPlaylistRenderer': {'playlists': [{'playlistAddToOptionRenderer': {
        'playlistId': pid, 'title': simple(pl['title']), 'privacy': 'PRIVATE',
        'containsSelectedVideos': 'ALL' if all(v in ids for v in vids) else 'SOME' if any(v in ids for v in vids) else 'NONE'}}
        for pid, (pl, ids, _) in my_lists(r).items()]}}]}

def edit_playlist(r):
    pid = r.body.get('playlistId')
    if pid not in my_lists(r):
        raise ApiError(403 if pid in MPL or pid in ALBUM_OF_LIST or pid in PLAYLISTS else 404)
    pl, ids, known = my_lists(r)[pid]
    for a in r.body.get('actions') or raise_(400):
        kind = a.get('action')
        if kind == 'ACTION_SET_PLAYLIST_NAME':
            pl['title'] = a.get('playlistName') or raise_(400)
        elif kind == 'ACTION_ADD_VIDEO' and a.get('addedVideoId') in known:
            ids.append(a['addedVideoId'])
        elif kind in ('ACTION_REMOVE_VIDEO', 'ACTION_REMOVE_VIDEO_BY_VIDEO_ID') and a.get('removedVideoId') in ids:
            ids.remove(a['removedVideoId'])
        elif kind != 'ACTION_SET_PLAYLIST_DESCRIPTION':
            raise ApiError(400)
    return {'status': 'STATUS_SUCCEEDED', 'playlistEditResults': [{} for _ in r.body['actions']]}

# ---------------------------------------------------------------- continuations and routing

def continuation(r):
    t = untok(r.token) or raise_(400)
    k, offset = t.get('k'), t.get('o', 0)
    rest = {key: val for key, val in t.items() if key != 'o'}
    if k == 'tab':
        if t.get('t') not in TAB_PAGE or t.get('c') not in WHO:
            raise ApiError(400)
        return append(paged(tab_items(t['c'], t['t']), offset, TAB_PAGE[t['t']], **rest))
    if k == 'feed':
        return append(paged(feed_list(t['b'], r.signed), offset, 6, **rest))
    if k == 'comments':
        return comments_page(t)
    if k == 'replies':
        return replies_page(t)
    if k == 'about':
        return about(t.get('c'))
    if k == 'related' and t.get('v') in VIDEOS:
        return append(related(t['v'], offset), 'onResponseReceivedEndpoints', 'watch-next-feed')
    if k == 'search':
        return {'onResponseReceivedCommands': [{'appendContinuationItemsAction': {'targetId': 'search-feeds', 'continuationItems':
                                                search_section(www_search_items(t.get('q', ''), t.get('p')), offset, t.get('q', ''), t.get('p'))}}]}
    if k == 'pl':
        return append(www_playlist_items(t['l'], www_playlist_videos(t['l'], r.signed)[2], offset))
    if k == 'chat':
        return chat_page(t)
    if k == 'mhome':
        return m_home(r, t.get('m'), offset)
    if k == 'mpl':
        return append(paged([song_row(s, t['l']) for s in m_list(t['l'], r.signed)[2]], offset, 5, **rest))
    if k == 'mlibrows':
        return append(paged([song_row(s, 'LM') for s in m_list('LM', r.signed)[2]], offset, 3, **rest))
    if k == 'mlib':
        part, nxt = page(library_tiles(t["b"], r.signed), offset, 3)
        grid = {'items': part}
        if nxt:
            grid['continuations'] = [{'nextContinuationData': {'continuation': tok(k='mlib', b=t['b'], o=nxt)}}]
        return {'continuationContents': {'gridContinuation': grid}}
    if k == 'msearch':
        part, nxt = page(m_matches(t['q'], t['f'])[0], offset, 10)
        shelf = {'contents': part, 'continuations': [{'nextContinuationData': {'continuation': tok(k='msearch', q=t['q'], f=t['f'], o=nxt)}}] if nxt else []}
        return {'continuationContents': {'musicShelfContinuation': shelf}}
    if k == 'mq':
        return m_next(r)
    raise ApiError(400)

def raise_(code):
    raise ApiError(code)

SIGNED_ONLY = {'like/like', 'like/dislike', 'like/removelike', 'comment/create_comment', 'comment/create_comment_reply', 'comment/perform_comment_action',
               'notification/get_notification_menu', 'live_chat/send_message',
               'subscription/subscribe', 'subscription/unsubscribe', 'playlist/delete', 'browse/edit_playlist',
               'playlist/get_add_to_playlist'}
ROUTES = {
    'browse': lambda r: (m_browse if r.music else www_browse)(r),
    'search': lambda r: (m_search if r.music else www_search)(r),
    'next': lambda r: (m_next if r.music else www_next)(r),
    'player': player,
    'music/get_search_suggestions': m_suggest,
    'navigation/resolve_url': resolve_url,
    'account/account_menu': account_menu,
    'notification/get_notification_menu': notifications,
    'comment/create_comment': lambda r: create_comment(r, False),
    'comment/create_comment_reply': lambda r: create_comment(r, True),
    'comment/perform_comment_action': comment_action,
    'live_chat/send_message': send_chat,
    'live_chat/get_live_chat': lambda r: chat_page(untok(r.token) or raise_(400)),
    'subscription/subscribe': lambda r: subscribe(r, True),
    'subscription/unsubscribe': lambda r: subscribe(r, False),
    'like/like': lambda r: like(r, 'like'),
    'like/dislike': lambda r: like(r, 'dislike'),
    'like/removelike': lambda r: like(r, 'removelike'),
    'playlist/delete': playlist_delete,
    'browse/edit_playlist': edit_playlist,
    'playlist/get_add_to_playlist': add_to_playlist,
}

def api(host, endpoint, body, query, signed):
    client = ((body.get('context') or {}).get('client') or {}).get('clientName', 'WEB')
    r = types.SimpleNamespace(body=body, q=query, signed=signed, music=host == MUSIC_HOST, client=client,
                              mobile=client in ('MWEB', 'ANDROID', 'IOS'), token=body.get('continuation') or query.get('ctoken') or query.get('continuation'))
    fn = ROUTES.get(endpoint) or raise_(404)
    if endpoint in SIGNED_ONLY and not signed:
        raise ApiError(401)
    return fn(r)

# ---------------------------------------------------------------- media: images, audio, captions, oembed

def colour(key):
    h = hashlib.sha1(key.encode()).digest()
    return bytes(int(c * 255) for c in colorsys.hsv_to_rgb(h[0] / 255, 0.35 + h[1] / 850, 0.55 + h[2] / 730))

PNG_CACHE = {}

def png(w, h, rgb):
    key = (w, h, rgb)
    if key not in PNG_CACHE:
        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
        raw = (b'\x00' + rgb * w) * h
        if len(PNG_CACHE) > 300:
            PNG_CACHE.clear()
        PNG_CACHE[key] = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                          + chunk(b'IDAT', zlib.compress(raw, 6)) + chunk(b'IEND', b''))
    return PNG_CACHE[key]

def image_for(host, path):
    """(key, width, height) of a placeholder image URL, or None."""
    if host.endswith('ytimg.com'):
        m = re.match(r'/(vi|vi_webp|sb)/([\w-]+)/([\w]+)(?:/(\w+))?\.(jpg|webp|png)$', path)
        if not m:
            return None
        if m[1] == 'sb':
            level = int((re.search(r'L(\d)', m[3]) or [0, 0])[1])
            return (f'{m[2]}-{m[4]}',) + ((480, 270) if level == 0 else (800, 450))
        return (m[2],) + VI_SIZES.get(m[3], (120, 90) if re.fullmatch(r'\d|frame\d|hq\d|mq\d', m[3]) else (480, 360))
    m = re.match(r'/([^=]+)(?:=(.*))?$', path)
    if not m:
        return None
    opts = m[2] or ''
    wh, s = re.search(r'w(\d+)-h(\d+)', opts), re.search(r'(?:^|-)s(\d+)', opts)
    w, h = (int(wh[1]), int(wh[2])) if wh else (int(s[1]),) * 2 if s else (176, 176)
    return m[1].removeprefix('standin-'), max(1, min(w, 2560)), max(1, min(h, 2560))

RATE = 8000    # the stand-in's streams: 16-bit mono PCM WAV at 8 kHz

def wav_size(seconds):
    return 44 + seconds * RATE * 2

def media_url(vid, itag, dur, clen, mime='audio/wav'):
    return f'https://{MEDIA_HOST}/videoplayback?' + urllib.parse.urlencode({
        'expire': int(time.time()) + 21540, 'id': vid, 'itag': itag, 'source': 'youtube', 'mime': mime, 'dur': f'{dur}.000',
        'clen': clen, 'ratebypass': 'yes', 'sig': hashlib.md5(f'{vid}{itag}'.encode()).hexdigest()})

PERIODS = {}

def period(vid):
    """One second of the video's tone: a pitch from its id, sounding for 0.7 s of each second."""
    if vid not in PERIODS:
        f = 220 + int(hashlib.md5(vid.encode()).hexdigest(), 16) % 24 * 20
        PERIODS[vid] = b''.join(struct.pack('<h', int((6000 if i < RATE * 7 // 10 else 0) * (
            math.sin(2 * math.pi * f * i / RATE) + 0.4 * math.sin(4 * math.pi * f * i / RATE)) / 1.4)) for i in range(RATE))
    return PERIODS[vid]

def wav_chunks(vid, total, start, end):
    header = (b'RIFF' + struct.pack('<I', total - 8) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16)
              + b'data' + struct.pack('<I', total - 44))
    tone, pos = period(vid), start
    while pos <= end:
        if pos < 44:
            chunk = header[pos:min(44, end + 1)]
        else:
            off = (pos - 44) % len(tone)
            chunk = tone[off:off + min(len(tone) - off, end + 1 - pos)]
        yield chunk
        pos += len(chunk)

# The DASH track (itag 139): the same tone as 8-bit PCM ('ipcm') in fragmented MP4, as DASH serves audio: an init
# segment (ftyp+moov), a sidx index of its fragments, then one moof+mdat fragment every FRAG seconds.
FRAG = 2

def box(kind, *parts):
    data = b''.join(parts)
    return struct.pack('>I', 8 + len(data)) + kind.encode() + data

def full(kind, version, flags, *parts):
    return box(kind, struct.pack('>I', version << 24 | flags), *parts)

def fmp4_head(dur):
    """The init segment and the sidx box for a track of dur seconds."""
    unity = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    entry = box('ipcm', bytes(6), struct.pack('>HQHHHHI', 1, 0, 1, 8, 0, 0, RATE << 16), full('pcmC', 0, 0, bytes([0, 8])))
    stbl = box('stbl', full('stsd', 0, 0, struct.pack('>I', 1), entry), *(full(k, 0, 0, bytes(n)) for k, n in (('stts', 4), ('stsc', 4), ('stsz', 8), ('stco', 4))))
    minf = box('minf', full('smhd', 0, 0, bytes(4)), box('dinf', full('dref', 0, 0, struct.pack('>I', 1), full('url ', 0, 1))), stbl)
    mdia = box('mdia', full('mdhd', 0, 0, struct.pack('>4I2H', 0, 0, RATE, 0, 0x55C4, 0)),
               full('hdlr', 0, 0, bytes(4), b'soun', bytes(12), b'SoundHandler\0'), minf)
    trak = box('trak', full('tkhd', 0, 3, struct.pack('>5I', 0, 0, 1, 0, 0), bytes(8), struct.pack('>4H', 0, 0, 0x100, 0), unity, bytes(8)), mdia)
    moov = box('moov', full('mvhd', 0, 0, struct.pack('>5IH', 0, 0, 1000, 0, 0x10000, 0x100), bytes(10), unity, bytes(24), struct.pack('>I', 2)),
               trak, box('mvex', full('trex', 0, 0, struct.pack('>5I', 1, 1, 1, 1, 0))))
    init = box('ftyp', b'iso6', struct.pack('>I', 0), b'iso6dash') + moov
    secs = [min(FRAG, dur - t) for t in range(0, dur, FRAG)]
    refs = b''.join(struct.pack('>3I', 104 + s * RATE, s * RATE, 0x90000000) for s in secs)
    return init, full('sidx', 0, 0, struct.pack('>4I2H', 1, RATE, 0, 0, 0, len(secs)), refs)

def fragment(index, start, seconds, tone8):
    """Fragment index: seconds of the tone from second start; moof (96 bytes) then mdat."""
    traf = box('traf', full('tfhd', 0, 0x020018, struct.pack('>3I', 1, 1, 1)), full('tfdt', 1, 0, struct.pack('>Q', start * RATE)),
               full('trun', 0, 1, struct.pack('>2I', seconds * RATE, 104)))
    return box('moof', full('mfhd', 0, 0, struct.pack('>I', index + 1)), traf) + box('mdat', tone8 * seconds)

def fmp4_size(dur):
    init, sidx = fmp4_head(dur)
    return len(init) + len(sidx) + 104 * -(-dur // FRAG) + dur * RATE

def fmp4_chunks(vid, dur, start, end):
    init, sidx = fmp4_head(dur)
    head, tone8 = init + sidx, period(vid)[1::2]
    step, pos = 104 + FRAG * RATE, start
    while pos <= end:
        if pos < len(head):
            chunk = head[pos:end + 1]
        else:
            index = (pos - len(head)) // step
            off = pos - len(head) - index * step
            chunk = fragment(index, index * FRAG, min(FRAG, dur - index * FRAG), tone8)[off:off + end + 1 - pos]
        yield chunk
        pos += len(chunk)

def timedtext(q):
    v = VIDEOS.get(q.get('v')) or raise_(404)
    lines = [v['title']] + [s.strip() for s in re.split(r'(?<=[.!?])\s+|\n+', v['description']) if s.strip()]
    prefix = f'[{q["tlang"]}] ' if q.get('tlang') else ''
    cues = [(i * 4000, 4000, prefix + lines[i % len(lines)]) for i in range(min(v['duration'], 600) // 4)]
    fmt = q.get('fmt', 'ttml')
    stamp = lambda ms: f'{ms // 3600000:02}:{ms // 60000 % 60:02}:{ms // 1000 % 60:02}.{ms % 1000:03}'
    if fmt == 'vtt':
        return 'text/vtt', 'WEBVTT\n\n' + ''.join(f'{stamp(t)} --> {stamp(t + d)}\n{text}\n\n' for t, d, text in cues)
    if fmt == 'ttml':  # the timed-text XML a URL without fmt gets
        return 'application/ttml+xml', ('<?xml version="1.0" encoding="utf-8"?><tt xmlns="http://www.w3.org/ns/ttml"><body><div>'
            + ''.join(f'<p begin="{stamp(t)}" end="{stamp(t + d)}">{html.escape(text)}</p>' for t, d, text in cues) + '</div></body></tt>')
    return 'application/json', json.dumps({'wireMagic': 'pb3', 'events': [{'tStartMs': t, 'dDurationMs': d, 'segs': [{'utf8': text}]} for t, d, text in cues]})

def rss(q):
    """A channel's Atom feed (/feeds/videos.xml?channel_id=): its newest 15 uploads, as the feed reader gets them; None for no channel."""
    w = WHO.get(q.get('channel_id'))
    if not w:
        return None
    x = lambda s: html.escape(str(s))
    stamp = lambda ts: datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).isoformat(timespec='seconds')
    cid, vs = w['id'], uploads(w['id'])[:15]
    author = f'<author><name>{x(w["name"])}</name><uri>https://www.youtube.com/channel/{cid}</uri></author>'
    entries = ''.join(
        f'<entry><id>yt:video:{v["id"]}</id><yt:videoId>{v["id"]}</yt:videoId><yt:channelId>{cid}</yt:channelId>'
        f'<title>{x(v["title"])}</title><link rel="alternate" href="https://www.youtube.com/watch?v={v["id"]}"/>{author}'
        f'<published>{stamp(v["ts"])}</published><updated>{stamp(v["ts"])}</updated><media:group><media:title>{x(v["title"])}</media:title>'
        f'<media:content url="https://www.youtube.com/v/{v["id"]}?version=3" type="application/x-shockwave-flash" width="640" height="390"/>'
        f'<media:thumbnail url="https://i.ytimg.com/vi/{v["id"]}/hqdefault.jpg" width="480" height="360"/>'
        f'<media:description>{x(v["description"])}</media:description><media:community>'
        f'<media:starRating count="{v["likes"]}" average="5.00" min="1" max="5"/><media:statistics views="{v["views"]}"/>'
        f'</media:community></media:group></entry>' for v in vs)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" '
            'xmlns:media="http://search.yahoo.com/mrss/" xmlns="http://www.w3.org/2005/Atom">'
            f'<link rel="self" href="https://www.youtube.com/feeds/videos.xml?channel_id={cid}"/><id>yt:channel:{cid}</id>'
            f'<yt:channelId>{cid}</yt:channelId><title>{x(w["name"])}</title>'
            f'<link rel="alternate" href="https://www.youtube.com/channel/{cid}"/>{author}'
            f'<published>{stamp(when(w.get("joined", "1y")))}</published>{entries}</feed>')

# A channel publishes a new upload (POST /standin/publish?channel_id=, on the www hosts; the stand-in's own path, no
# YouTube one): a short video made now, which its feed, tabs, the subscriptions feed and the player show from then on.
def publish(q):
    w = WHO.get(q.get('channel_id')) or raise_(404)
    n = sum(1 for v in VIDEOS.values() if v.get('published') == 'now') + 1
    vid = f'{w["id"][3:5]}Upload{n:03d}'
    VIDEOS[vid] = dict(id=vid, channel=w['id'], title=f'New upload {n} from {w["name"]}', duration=60, views=0, likes=0,
                       published='now', ts=time.time(), kind='video', description=f'Uploaded by {w["name"]} while the stand-in ran.')
    return {'videoId': vid, 'title': VIDEOS[vid]['title']}

def oembed(q):
    u = urllib.parse.urlsplit(q.get('url', ''))
    vid = urllib.parse.parse_qs(u.query).get('v', [None])[0] or u.path.rstrip('/').split('/')[-1]
    v = VIDEOS.get(vid)
    if not v:
        return None
    w = WHO[v['channel']]
    return {'title': v['title'], 'author_name': w['name'], 'author_url': 'https://www.youtube.com/' + w['handle'], 'type': 'video',
            'height': 113, 'width': 200, 'version': '1.0', 'provider_name': 'YouTube', 'provider_url': 'https://www.youtube.com/',
            'thumbnail_height': 360, 'thumbnail_width': 480, 'thumbnail_url': f'https://i.ytimg.com/vi/{vid}/hqdefault.jpg',
            'html': f'<iframe width="200" height="113" src="https://www.youtube.com/embed/{vid}?feature=oembed" frameborder="0" allowfullscreen></iframe>'}

def update_feed():
    """The update JSON that AppUpdateChecker and JoytubeForceUpdate read: the newest release as package, every release's notes."""
    releases = sorted(U['releases'], key=lambda r: -r['versionCode'])
    new = releases[0]
    return {'package': {'versionCode': new['versionCode'], 'versionName': new['versionName'], 'minVersionCode': U['minVersionCode'],
                        'url': f'https://{UPDATE_HOST}/joytube/joytube-{new["versionName"]}.apk'},
            'changelog': [{'versionCode': r['versionCode'], 'versionName': r['versionName'], 'changes': r['changes']} for r in releases]}

# ---------------------------------------------------------------- web sign-in (a plain stand-in of Google's sign-in)

def sign_in_redirect(path, q):
    """accounts.google.com ServiceLogin / AddSession: signs the one account in at once (no password page) and goes on to
    the continue URL, a youtube.com /signin, with a one-time auth token; None for any other path."""
    if path not in ('/ServiceLogin', '/AddSession'):
        return None
    target = q.get('continue') or 'https://www.youtube.com/signin?next=%2F'
    return target + ('&' if '?' in target else '?') + 'auth=' + hashlib.sha1(os.urandom(16)).hexdigest()

def sign_in_cookies():
    """The session cookies youtube.com /signin sets: a fresh SAPISID (any value signs as the account) and its copies."""
    sapisid = hashlib.sha1(os.urandom(16)).hexdigest()[:34]
    attrs = '; Domain=.youtube.com; Path=/; Expires=' + time.strftime('%a, %d %b %Y %H:%M:%S GMT', time.gmtime(time.time() + 2 * 365 * 86400))
    return [('Set-Cookie', f'{name}={value}{attrs}; Secure') for name, value in
            (('SID', hashlib.sha1(os.urandom(16)).hexdigest()), ('SAPISID', sapisid), ('__Secure-1PAPISID', sapisid), ('__Secure-3PAPISID', sapisid))]

# ---------------------------------------------------------------- watch-screen tools: translation, the AI endpoint, lyrics

LYRICS, WORDS = load('lyrics')['lyrics'], load('translate')['words']
ENGLISH = {w for table in WORDS.values() for w in table}
BACK = {lang: {v.lower(): k for k, v in table.items()} for lang, table in WORDS.items()}   # a word of lang -> English
TRANSLATE_HOSTS = {'translate.googleapis.com', 'clients5.google.com'}
GEMINI_HOST = 'generativelanguage.googleapis.com'
LYRICS_PLUS = {'lyricsplus.binimum.org', 'lyricsplus.prjktla.my.id', 'lyricsplus.atomix.one', 'lyricsplus.prjktla.workers.dev',
               'lyricsplus-seven.vercel.app', 'lyrics-plus-backend.vercel.app'}
LYRICS_HOSTS = LYRICS_PLUS | {'lrc.red', 'clashgram.org', 'lyrics-api.binimum.org', 'lyrics-api.boidu.dev', 'unison.boidu.dev',
                              'music.apple.com', 'amp-api.music.apple.com', 'lyrics.paxsenix.org', 'mobileservice.kugou.com',
                              'lyrics.kugou.com', 'genius.com'}
TOOL_HOSTS = TRANSLATE_HOSTS | LYRICS_HOSTS | {GEMINI_HOST}

def language_of(text):
    """The language whose words the text uses most (English on a tie)."""
    found = [w.lower() for w in re.findall(r'\w+', text)]
    counts = {'en': sum(w in ENGLISH for w in found), **{lang: sum(w in BACK[lang] for w in found) for lang in WORDS}}
    return max(counts, key=lambda lang: (counts[lang], lang == 'en'))

def translated(text, target):
    """(source language, text translated word by word through English); unknown words stay."""
    source = language_of(text)
    def word(m):
        w = m[0]
        english = w.lower() if source == 'en' else BACK[source].get(w.lower())
        out = english if target == 'en' else WORDS.get(target, {}).get(english) if english else None
        return w if not out else out[:1].upper() + out[1:] if w[:1].isupper() else out
    return source, re.sub(r'\w+', word, text)

def translate_answer(host, query, raw):
    """Google's gtx reply [[[translation, original], ...], dictionary, source], or the dictionary endpoint's [[translation, source]]."""
    q = urllib.parse.parse_qs(query)
    text, target = urllib.parse.parse_qs(raw.decode()).get('q', [''])[0], q.get('tl', ['en'])[0].split('-')[0]
    source, out = translated(text, target)
    if host == 'clients5.google.com':
        return [[out, source]]
    ins, outs = text.split('\n'), out.split('\n')
    sentences = [[o + ('\n' if i < len(outs) - 1 else ''), ins[i], None, None, 10] for i, o in enumerate(outs)]
    words = re.findall(r'\w+', text)
    entries = [[words[0], [out]]] if 'bd' in q.get('dt', []) and len(words) == 1 and out != text else None
    return [sentences, entries, source]

def gemini(path, key, body):
    """generateContent: an answer to the last question from the video's timed transcript (or the captions of the linked video),
    citing the matching lines' times; the suggested questions when JSON is asked for."""
    if not re.fullmatch(r'AIza[\w-]{35}', key):
        return 400, {'error': {'code': 400, 'message': 'API key not valid. Please pass a valid API key.', 'status': 'INVALID_ARGUMENT'}}
    model = re.fullmatch(r'/v1beta/models/([\w.-]+):generateContent', path)
    if not model:
        return 404, {'error': {'code': 404, 'message': 'Model not found.', 'status': 'NOT_FOUND'}}
    contents = body.get('contents') or []
    parts = contents[0].get('parts', []) if contents else []
    doc = '\n'.join(p.get('text', '') for p in parts)
    lines = [(t, text) for t, text in re.findall(r'^\[(\d+(?::\d\d)+)\] (.*)$', doc, re.M)]
    for p in parts:
        vid = urllib.parse.parse_qs(urllib.parse.urlsplit(p.get('fileData', {}).get('fileUri', '')).query).get('v', [''])[0]
        if vid in VIDEOS and not lines:
            cues = json.loads(timedtext({'v': vid, 'fmt': 'json3'})[1])['events']
            lines = [(clock(e['tStartMs'] // 1000), e['segs'][0]['utf8']) for e in cues]
    title = (re.search(r'^Title: (.*)$', doc, re.M) or [None, 'this video'])[1]
    distinct = list({text: (t, text) for t, text in reversed(lines)}.values())[::-1]
    if (body.get('generationConfig') or {}).get('responseMimeType') == 'application/json':
        topics = [max(re.findall(r'\w+', text), key=len) for _, text in distinct[:3]] or [title]
        answer = json.dumps([f'What does the video say about {t.lower()}?' for t in topics])
    else:
        question = ' '.join(p.get('text', '') for p in contents[-1].get('parts', [])) if len(contents) > 2 else ''
        asked = {w.lower() for w in re.findall(r'\w{4,}', question)}
        ranked = sorted(distinct, key=lambda line: -len(asked & {w.lower() for w in re.findall(r'\w{4,}', line[1])}))
        cited = ranked[:2] or [('0:00', title)]
        answer = f'From **{title}**:\n' + '\n'.join(f'- {text} ({t})' for t, text in cited)
    return 200, {'candidates': [{'content': {'role': 'model', 'parts': [{'text': answer}]}, 'finishReason': 'STOP', 'index': 0}],
                 'modelVersion': model[1]}

def letters(text):
    return re.sub(r'[^0-9a-z]', '', (text or '').lower())

def song_named(title, artist=''):
    """The song with lyrics whose title the request names (either containing the other) and, when given, one of its artists."""
    t, a = letters(title), letters(artist)
    for sid in LYRICS:
        s = SONGS[sid]
        if t and (letters(s['title']) in t or t in letters(s['title'])) and (
                not a or any(letters(WHO[x]['name']) in a or a in letters(WHO[x]['name']) for x in s['artists'])):
            return s
    return None

def isrc(s):
    return 'QZSTD' + str(int(hashlib.md5(s['id'].encode()).hexdigest(), 16))[:7]

def lyric_lines(s):
    """[(start ms, end ms, text, [(word start, end, word)])]: a line ends where the next starts (at most 5 s on)."""
    rows, out = LYRICS[s['id']], []
    for i, (at, text) in enumerate(rows):
        start = int(at * 1000)
        end = min(int(rows[i + 1][0] * 1000) if i + 1 < len(rows) else start + 5000, start + 5000)
        words = text.split()
        step = (end - start) // len(words)
        out.append((start, end, text, [(start + j * step, start + (j + 1) * step, w) for j, w in enumerate(words)]))
    return out

def names(s):
    return ', '.join(WHO[x]['name'] for x in s['artists'])

def ttml(s):
    ts = lambda ms: f'{ms // 60000}:{ms // 1000 % 60:02}.{ms % 1000:03}'
    body = ''.join(f'<p begin="{ts(a)}" end="{ts(b)}">' + ' '.join(f'<span begin="{ts(x)}" end="{ts(y)}">{html.escape(w)}</span>' for x, y, w in ws) + '</p>'
                   for a, b, _, ws in lyric_lines(s))
    return (f'<tt xmlns="http://www.w3.org/ns/ttml" xml:lang="en"><head><metadata><title>{html.escape(s["title"])}</title></metadata></head>'
            f'<body dur="{clock(s["duration"])}"><div>{body}</div></body></tt>')

def lrc(s):
    ts = lambda ms: f'{ms // 60000:02}:{ms // 1000 % 60:02}.{ms % 1000 // 10:02}'
    return f'[ti:{s["title"]}]\n[ar:{names(s)}]\n' + ''.join(f'[{ts(a)}]{text}\n' for a, _, text, _ in lyric_lines(s))

def lyrics_answer(host, path, q, headers):
    """(code, content type, body) of a lyrics provider's reply, computed from the song the query names."""
    found = lambda title, artist='': song_named(title, artist)
    asked = lambda *keys: found(*(q.get(k, '') for k in keys))
    if host == 'lrc.red' and path == '/search.json':
        hits = [s for s in (SONGS[x] for x in LYRICS) if letters(s['title']) in letters(q.get('q'))]
        return 200, {'hits': [{'isrc': isrc(s), 'artist': names(s), 'title': s['title'], 'duration': s['duration']} for s in hits]}
    by_isrc = {isrc(SONGS[x]): SONGS[x] for x in LYRICS}
    m = re.fullmatch(r'/(?:s|ttml)/(\w+)\.ttml', path)
    if m and host in ('lrc.red', 'lyrics-api.binimum.org'):
        return (200, ttml(by_isrc[m[1]])) if m[1] in by_isrc else (404, {'error': 'not found'})
    if host == 'clashgram.org' and path == '/v1/lyrics':
        s = asked('title', 'artist')
        return 200, {'durationMs': s['duration'] * 1000 if s else 0, 'lines': [
            {'text': text, 'start': a, 'end': b, 'isBg': False, 'words': [{'text': w, 'start': x, 'end': y} for x, y, w in ws]}
            for a, b, text, ws in lyric_lines(s)] if s else []}
    if host == 'lyrics-api.binimum.org' and path == '/':
        s = asked('track', 'artist')
        return 200, {'results': [{'lyricsUrl': f'https://{host}/ttml/{isrc(s)}.ttml'}] if s else []}
    if host == 'lyrics-api.boidu.dev' and path == '/getLyrics':
        s = asked('s', 'a')
        return 200, {'ttml': ttml(s) if s else ''}
    if host == 'lyrics-api.boidu.dev' and path == '/qq/getLyrics':
        s = asked('s', 'a')
        qrc = ''.join(f'[{a},{b - a}]' + ''.join(f'{w} ({x},{y - x})' for x, y, w in ws) + '\n' for a, b, _, ws in lyric_lines(s)) if s else ''
        return 200, {'lyrics': qrc}
    if host in LYRICS_PLUS and path == '/v2/lyrics/get':
        s = asked('title', 'artist')
        return 200, {'type': 'Word', 'lyrics': [{'time': a, 'duration': b - a, 'text': text, 'syllabus': [
            {'time': x, 'duration': y - x, 'text': w + ' ', 'isBackground': False} for x, y, w in ws]} for a, b, text, ws in lyric_lines(s)] if s else []}
    if host == 'unison.boidu.dev' and path == '/lyrics':
        s = asked('song', 'artist')
        return 200, {'success': True, 'data': {'lyrics': lrc(s), 'format': 'lrc'}} if s else {'success': False}
    token = 'eyJhbGciOiJFUzI1NiJ9.' + b64e(json.dumps({'iss': 'standin', 'exp': int(START) + 86400}).encode()).rstrip('=') + '.c3RhbmRpbg'
    if host == 'music.apple.com' and path == '/us/new':
        return 200, '<!doctype html><title>Apple Music (stand-in)</title><script type="module" crossorigin src="/assets/index~standin.js"></script>'
    if host == 'music.apple.com' and path.startswith('/assets/index~'):
        return 200, f'const config={{developerToken:"{token}"}};export default config;'
    if host == 'amp-api.music.apple.com' and path == '/v1/catalog/us/search':
        if headers.get('Authorization') != 'Bearer ' + token:
            return 401, {'errors': [{'status': '401', 'title': 'Unauthorized'}]}
        hits = [s for s in (SONGS[x] for x in LYRICS) if letters(s['title']) in letters(q.get('term'))]
        return 200, {'results': {'songs': {'data': [{'id': str(int(isrc(s)[5:]) * 7), 'type': 'songs', 'attributes': {
            'artistName': names(s), 'name': s['title'], 'durationInMillis': s['duration'] * 1000}} for s in hits]}}}
    if host == 'lyrics.paxsenix.org' and path == '/apple-music/lyrics':
        s = next((SONGS[x] for x in LYRICS if str(int(isrc(SONGS[x])[5:]) * 7) == q.get('id')), None)
        return 200, {'content': ttml(s) if s else ''}
    if host == 'mobileservice.kugou.com' and path == '/api/v3/search/song':
        title, _, artist = q.get('keyword', '').partition(' - ')
        s = found(title, artist)
        return 200, {'status': 1, 'data': {'info': [{'hash': hashlib.md5(s['id'].encode()).hexdigest().upper(), 'duration': s['duration'],
                                                     'songname': s['title'], 'singername': names(s)}] if s else []}}
    by_hash = {hashlib.md5(x.encode()).hexdigest().upper(): SONGS[x] for x in LYRICS}
    if host == 'lyrics.kugou.com' and path == '/search':
        s = by_hash.get(q.get('hash', '').upper())
        return 200, {'status': 200, 'candidates': [{'id': s['id'], 'accesskey': hashlib.sha1(s['id'].encode()).hexdigest()}] if s else []}
    if host == 'lyrics.kugou.com' and path == '/download':
        s = SONGS.get(q.get('id')) if q.get('accesskey') == hashlib.sha1(q.get('id', '').encode()).hexdigest() else None
        return (200, {'status': 200, 'content': base64.b64encode(('\ufeff' + lrc(s)).encode()).decode()}) if s and s['id'] in LYRICS else (404, {'status': 404})
    if host == 'genius.com' and path == '/api/search/multi':
        hits = [s for s in (SONGS[x] for x in LYRICS) if letters(s['title']) in letters(q.get('q'))]
        return 200, {'meta': {'status': 200}, 'response': {'sections': [{'type': 'song', 'hits': [{'type': 'song', 'result': {
            'artist_names': names(s), 'title': s['title'], 'url': f'https://genius.com/{s["id"]}-lyrics'}} for s in hits]}]}}
    m = re.fullmatch(r'/(\w+)-lyrics', path)
    if host == 'genius.com' and m and m[1] in LYRICS:
        rows = '<br/>'.join(html.escape(text) for _, _, text, _ in lyric_lines(SONGS[m[1]]))
        return 200, f'<html><body><div data-lyrics-container="true" class="Lyrics">[Verse 1]<br/>{rows}</div></body></html>'
    return 404, {'error': 'not found'}

# ---------------------------------------------------------------- headphone profiles (AutoEq's results on raw.githubusercontent.com)

AUTOEQ_HOST, AUTOEQ_ROOT = 'raw.githubusercontent.com', '/jaakkopasanen/AutoEq/master/results/'
HEADPHONES = load('autoeq')['models']

def autoeq_answer(path):
    """HeadphonePicker's INDEX.md (a '- [Model](./source/form/Model) by source' line a model, the link URL-encoded) or a
    listed model's '<Model> ParametricEQ.txt' for HeadphoneEq (its preamp and filters); None for anything else."""
    rest = urllib.parse.unquote(path[len(AUTOEQ_ROOT):]) if path.startswith(AUTOEQ_ROOT) else None
    folder = lambda m: f'{m["source"]}/{m["form"]}/{m["name"]}'
    if rest == 'INDEX.md':
        return '# Index\n\n' + ''.join(f'- [{m["name"]}](./{urllib.parse.quote(folder(m))}) by {m["source"]}\n'
                                        for m in sorted(HEADPHONES, key=lambda m: m['name'].lower()))
    for m in HEADPHONES:
        if rest == f'{folder(m)}/{m["name"]} ParametricEQ.txt':
            return f'Preamp: {m["preamp"]:.1f} dB\n' + ''.join(f'Filter {i}: ON {kind} Fc {fc} Hz Gain {gain:.1f} dB Q {q:.2f}\n'
                                                             for i, (kind, fc, gain, q) in enumerate(m['filters'], 1))
    return None

# ---------------------------------------------------------------- Spotify's web player (MeeTune's add-on), a plain stand-in

SP = load('spotify')
SP_ACCOUNTS, SP_OPEN, SP_API, CODES_HOST = 'accounts.spotify.com', 'open.spotify.com', 'api-partner.spotify.com', 'codes.example'
SPOTIFY_HOSTS = {SP_ACCOUNTS, SP_OPEN, SP_API, CODES_HOST}
SP_CANVAS = 'canvaz.scdn.co'   # the canvas videos' host: named in the canvas answers, no video is served
# The persisted queries' hashes that codes.example hands out (codes.json) and the query endpoint takes: our own.
SP_CODES = {op: hashlib.sha256(f'standin:{op}'.encode()).hexdigest() for op in ('searchDesktop', 'canvas', 'libraryV3', 'fetchPlaylist', 'fetchLibraryTracks')}
SP_TOKENS = {}   # the signed-in bearer tokens handed out -> their expiry, epoch ms

def sp_id(key):
    """An id in Spotify's form (22 base62 characters), computed from a key of the data."""
    n, out = int(hashlib.sha1(key.encode()).hexdigest(), 16), ''
    for _ in range(22):
        n, r = divmod(n, 62)
        out += '0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ'[r]
    return out

def sp_track(key, t):
    s = SONGS.get(t.get('song'))
    title, artists, seconds = (s['title'], [WHO[a]['name'] for a in s['artists']], s['duration']) if s else (t['title'], t['artists'], t['duration'])
    return {'id': sp_id('track:' + key), 'name': title, 'artists': artists, 'ms': seconds * 1000, 'canvas': t.get('canvas')}

SP_TRACKS = {k: sp_track(k, t) for k, t in SP['tracks'].items()}
SP_BY_URI = {'spotify:track:' + t['id']: t for t in SP_TRACKS.values()}
SP_LISTS = {sp_id('playlist:' + p['name']): p for p in SP['playlists']}

def sp_track_data(t, length='duration'):
    return {'__typename': 'Track', 'uri': 'spotify:track:' + t['id'], 'name': t['name'], length: {'totalMilliseconds': t['ms']},
            'artists': {'items': [{'uri': 'spotify:artist:' + sp_id('artist:' + a), 'profile': {'name': a}} for a in t['artists']]}}

def sp_query(body):
    """A persisted query MeeTuneSpotify posts, answered from the data when its hash is the operation's; paged by offset and limit."""
    op, v = body.get('operationName'), body.get('variables') or {}
    if ((body.get('extensions') or {}).get('persistedQuery') or {}).get('sha256Hash') != SP_CODES.get(op):
        return {'errors': [{'message': 'PersistedQueryNotFound', 'extensions': {'code': 'PERSISTED_QUERY_NOT_FOUND'}}]}
    page = lambda items: {'totalCount': len(items), 'items': items[int(v.get('offset') or 0):][:int(v.get('limit') or 50)]}
    if op == 'fetchLibraryTracks':
        return {'data': {'me': {'library': {'tracks': page([{'track': {'data': sp_track_data(SP_TRACKS[k])}} for k in SP['liked']])}}}}
    if op == 'libraryV3':
        # Liked Songs leads when the features ask for it, as a collection (no playlist uri).
        lists = ([('spotify:collection:tracks', 'PseudoPlaylist', 'Liked Songs', SP['liked'])] if 'LIKED_SONGS' in (v.get('features') or []) else []) \
            + [('spotify:playlist:' + pid, 'Playlist', p['name'], p['tracks']) for pid, p in SP_LISTS.items()]
        return {'data': {'me': {'libraryV3': page([{'item': {'_uri': uri, 'data': {'__typename': kind, 'uri': uri, 'name': name, 'count': len(tracks)}}}
                                                    for uri, kind, name, tracks in lists if not v.get('textFilter') or matches(v['textFilter'], name)])}}}
    if op == 'fetchPlaylist':
        p = SP_LISTS.get(str(v.get('uri')).rsplit(':', 1)[-1])
        if not p:
            return {'data': {'playlistV2': {'__typename': 'NotFound', 'message': 'Playlist not found'}}}
        return {'data': {'playlistV2': {'__typename': 'Playlist', 'uri': v['uri'], 'name': p['name'],
                                        'content': page([{'itemV2': {'data': sp_track_data(SP_TRACKS[k], 'trackDuration')}} for k in p['tracks']])}}}
    if op == 'searchDesktop':
        found = [t for t in SP_TRACKS.values() if matches(v.get('searchTerm') or '', t['name'], *t['artists'])]
        return {'data': {'searchV2': {'tracksV2': page([{'item': {'data': sp_track_data(t)}} for t in found])}}}
    t = SP_BY_URI.get(v.get('trackUri'))   # canvas
    if not t:
        return {'data': {'trackUnion': {'__typename': 'NotFound', 'message': 'Track not found'}}}
    canvas = {'type': 'VIDEO_LOOPING', 'url': f'https://{SP_CANVAS}/upload/artist/{sp_id("artist:" + t["artists"][0])}/video/{t["id"]}.cnvs.mp4'}
    return {'data': {'trackUnion': {'__typename': 'Track', 'uri': v['trackUri'], 'canvas': canvas if t['canvas'] else None}}}

def spotify_answer(host, method, path, q, headers, raw):
    """(status, body, content type, headers) for Spotify's hosts and codes.example: the sign-in sets sp_dc for .spotify.com
    and goes on to continue; the web player's page names its token request in its markup; /api/token gives a bearer
    token with sp_dc, an anonymous one without; the query endpoint takes only a live bearer token (else 401)."""
    cookies = dict(p.strip().split('=', 1) for p in headers.get('Cookie', '').split(';') if '=' in p)
    as_json = lambda code, data: (code, json.dumps(data).encode(), 'application/json; charset=utf-8', [])
    now = int(time.time() * 1000)
    if host == CODES_HOST and path == '/assets/spotify/codes.json':
        return as_json(200, SP_CODES)
    if host == SP_ACCOUNTS and path == '/login' and method == 'GET':
        expires = time.strftime('%a, %d %b %Y %H:%M:%S GMT', time.gmtime(time.time() + 365 * 86400))
        return 302, b'', 'text/html', [('Location', q.get('continue') or f'https://{SP_OPEN}/'),
                                       ('Set-Cookie', f'sp_dc={hashlib.sha1(os.urandom(16)).hexdigest()}; Domain=.spotify.com; Path=/; Expires={expires}; Secure; HttpOnly')]
    if host == SP_OPEN and path == '/' and method == 'GET':
        return 200, b'<!doctype html><title>Spotify (stand-in)</title><link rel="preload" href="/api/token?reason=init" as="fetch" crossorigin>', 'text/html; charset=utf-8', []
    if host == SP_OPEN and path == '/api/token':
        token = base64.urlsafe_b64encode(os.urandom(30)).decode()
        if cookies.get('sp_dc'):
            with LOCK:
                SP_TOKENS[token] = now + 3600 * 1000
        return as_json(200, {'clientId': sp_id('client'), 'accessToken': token, 'accessTokenExpirationTimestampMs': now + 3600 * 1000,
                             'isAnonymous': not cookies.get('sp_dc')})
    if host == SP_API and path == '/pathfinder/v2/query' and method == 'POST':
        auth = headers.get('Authorization', '')
        with LOCK:
            live = auth.startswith('Bearer ') and SP_TOKENS.get(auth[7:], 0) > now
        if not live:
            return as_json(401, {'error': {'status': 401, 'message': 'Invalid access token'}})
        return as_json(200, sp_query(json.loads(raw or b'{}')))
    return 404, b'Not Found', 'text/plain', []

# ---------------------------------------------------------------- HTTP

class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version, sys_version = 'standin', ''
    timeout = 60

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def do_HEAD(self):
        self.route('HEAD')

    def log_message(self, fmt, *args):
        sys.stderr.write(f'{time.strftime("%H:%M:%S")} {self.headers.get("Host", "-") if hasattr(self, "headers") else "-"} {fmt % args}\n')

    def send(self, code, body, ctype='application/json; charset=UTF-8', headers=()):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def json(self, code, data):
        self.send(code, json.dumps(data, separators=(',', ':'), ensure_ascii=False).encode())

    def signed(self):
        """True for a request signed as the account: SAPISIDHASH matching its SAPISID cookie, or any OAuth bearer token."""
        auth = self.headers.get('Authorization', '')
        if not auth:
            return False
        if auth.startswith('Bearer '):
            return True
        cookies = dict(p.strip().split('=', 1) for p in self.headers.get('Cookie', '').split(';') if '=' in p)
        sapisid = cookies.get('SAPISID') or cookies.get('__Secure-3PAPISID')
        origin = self.headers.get('Origin') or self.headers.get('X-Origin') or 'https://' + self.host
        m = re.match(r'SAPISIDHASH (\d+)_([0-9a-f]{40})', auth)
        if sapisid and m and hashlib.sha1(f'{m[1]} {sapisid} {origin}'.encode()).hexdigest() == m[2]:
            return True
        raise ApiError(401, 'Request had invalid authentication credentials.')

    def route(self, method):
        self.host = (self.headers.get('Host') or '').split(':')[0].lower()
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            if self.host in IMAGE_HOSTS:
                found = image_for(self.host, url.path) or raise_(404)
                return self.send(200, png(found[1], found[2], colour(found[0])), 'image/png', [('Cache-Control', 'public, max-age=7200')])
            if self.host == MEDIA_HOST:
                return self.media(url.path, q)
            if url.path.startswith('/api/stats/') and (self.host in WWW_HOSTS or self.host in (MUSIC_HOST, 's.youtube.com')):
                return self.stats(q)
            if self.host == UPDATE_HOST and url.path == '/joytube/update.json':
                return self.json(200, update_feed())
            if self.host in TOOL_HOSTS:
                return self.tool(url, q, raw)
            if self.host in SPOTIFY_HOSTS:
                return self.send(*spotify_answer(self.host, method, url.path, q, self.headers, raw))
            if self.host == AUTOEQ_HOST:
                text = autoeq_answer(url.path)
                return self.send(200, text.encode(), 'text/plain; charset=utf-8') if text else self.send(404, b'404: Not Found', 'text/plain')
            if self.host == ACCOUNTS_HOST and method == 'GET':
                target = sign_in_redirect(url.path, q)
                return self.send(302, b'', 'text/html', [('Location', target)]) if target else self.send(404, b'Not Found', 'text/html')
            if self.host in WWW_HOSTS and url.path == '/signin' and method == 'GET':
                return self.send(302, b'', 'text/html', [('Location', urllib.parse.urljoin('https://' + self.host, q.get('next') or '/'))] + sign_in_cookies())
            if self.host in WWW_HOSTS and url.path == '/' and method == 'GET':
                return self.send(200, b'<!doctype html><title>YouTube (stand-in)</title>', 'text/html; charset=UTF-8')
            if self.host in WWW_HOSTS or self.host == MUSIC_HOST:
                if url.path.startswith('/youtubei/v1/') and method == 'POST':
                    try:
                        body = json.loads(raw or b'{}')
                    except ValueError:
                        raise ApiError(400, 'Invalid JSON payload received.')
                    with LOCK:
                        data = api(self.host, url.path[len('/youtubei/v1/'):], body, q, self.signed())
                    return self.json(200, dict({'responseContext': {'visitorData': 'CgtzdGFuZGluMDAwMQ%3D%3D', 'serviceTrackingParams': []}}, **data))
                if url.path == '/standin/publish' and method == 'POST':
                    with LOCK:
                        return self.json(200, publish(q))
                if url.path == '/oembed':
                    with LOCK:
                        data = oembed(q)
                    return self.json(200, data) if data else self.send(404, b'Not Found', 'text/html')
                if url.path == '/feeds/videos.xml':
                    with LOCK:
                        feed = rss(q)
                    return self.send(200, feed.encode(), 'text/xml; charset=UTF-8') if feed else self.send(404, b'Not Found', 'text/html')
                if url.path == '/api/timedtext':
                    with LOCK:
                        ctype, text = timedtext(q)
                    return self.send(200, text.encode(), ctype + '; charset=UTF-8')
            self.send(404, b'Not Found: the stand-in has no answer for this host and path\n', 'text/plain')
        except ApiError as e:
            self.json(e.code, {'error': {'code': e.code, 'message': e.message, 'errors': [{'message': e.message, 'domain': 'global', 'reason': 'standin'}],
                                         'status': {400: 'INVALID_ARGUMENT', 401: 'UNAUTHENTICATED', 403: 'PERMISSION_DENIED', 404: 'NOT_FOUND'}[e.code]}})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception:
            traceback.print_exc()
            self.json(500, {'error': {'code': 500, 'message': 'Internal error encountered.', 'status': 'INTERNAL'}})

    def tool(self, url, q, raw):
        """Translation, the AI endpoint and the lyrics providers the watch screen's tools call."""
        if self.host in TRANSLATE_HOSTS and url.path in ('/translate_a/single', '/translate_a/t'):
            return self.json(200, translate_answer(self.host, url.query, raw))
        if self.host == GEMINI_HOST:
            with LOCK:
                code, data = gemini(url.path, self.headers.get('x-goog-api-key', ''), json.loads(raw or b'{}'))
            return self.json(code, data)
        with LOCK:
            code, data = lyrics_answer(self.host, url.path, q, self.headers)
        if isinstance(data, str):
            return self.send(code, data.encode(), 'text/html; charset=UTF-8' if data.startswith('<!doctype') or data.startswith('<html')
                             else 'application/javascript' if data.startswith('const') else 'application/ttml+xml; charset=UTF-8')
        return self.json(code, data)

    def stats(self, q):
        with LOCK:
            if self.signed() and q.get('docid') in VIDEOS:
                x = q['docid']
                if 'playback' in self.path or not HISTORY or HISTORY[-1][0] != x:
                    HISTORY.append((x, time.time()))
        self.send(204, b'', 'text/plain')

    def media(self, path, q):
        v = VIDEOS.get(q.get('id'))
        if path != '/videoplayback' or not v:
            return self.send(403, b'', 'text/plain')
        dash = q.get('itag') == '139'
        total = fmp4_size(v['duration']) if dash else wav_size(v['duration'] or 3600)
        start, end, code = 0, total - 1, 200
        rng = self.headers.get('Range') or ('bytes=' + q['range'] if q.get('range') else '')
        m = re.match(r'bytes=(\d*)-(\d*)', rng)
        if m and (m[1] or m[2]):
            start, end, code = (int(m[1]), min(int(m[2]), total - 1) if m[2] else total - 1, 206) if m[1] else (max(0, total - int(m[2])), total - 1, 206)
            if start >= total or start > end:
                return self.send(416, b'', 'text/plain', [('Content-Range', f'bytes */{total}')])
        self.send_response(code)
        self.send_header('Content-Type', 'audio/mp4' if dash else 'audio/wav')
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('Content-Length', str(end - start + 1))
        if code == 206:
            self.send_header('Content-Range', f'bytes {start}-{end}/{total}')
        self.end_headers()
        if self.command != 'HEAD':
            for chunk in (fmp4_chunks(v['id'], v['duration'], start, end) if dash else wav_chunks(v['id'], total, start, end)):
                self.wfile.write(chunk)

class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        kind = sys.exc_info()[0]
        if kind and not issubclass(kind, (ssl.SSLError, ConnectionError, socket.timeout, TimeoutError)):
            super().handle_error(request, client_address)

def make_certificate():
    """A fresh CA and a server certificate for every host in stubs/hosts; the CA also as a Java truststore."""
    if not shutil.which('openssl'):
        sys.exit('standin: openssl is needed to make the certificate')
    os.makedirs(RUN, exist_ok=True)
    path = lambda name: os.path.join(RUN, name)
    for name in ('ca.pem', 'truststore.p12'):
        if os.path.exists(path(name)):
            os.remove(path(name))
    with open(path('san.ext'), 'w') as f:
        f.write('subjectAltName=' + ','.join(['DNS:' + h for h in HOSTS] + ['IP:127.0.0.1'])
                + '\nbasicConstraints=critical,CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n')
    run = lambda *args: subprocess.run(args, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE)
    run('openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-keyout', path('ca.key'), '-out', path('ca.new'),
        '-subj', '/CN=Local stand-in for YouTube (not the real service) CA',
        '-addext', 'basicConstraints=critical,CA:TRUE', '-addext', 'keyUsage=critical,keyCertSign,cRLSign')
    run('openssl', 'req', '-newkey', 'rsa:2048', '-nodes', '-keyout', path('server.key'), '-out', path('server.csr'), '-subj', '/CN=www.youtube.com')
    run('openssl', 'x509', '-req', '-in', path('server.csr'), '-CA', path('ca.new'), '-CAkey', path('ca.key'), '-days', '30',
        '-set_serial', str(random.getrandbits(63)), '-extfile', path('san.ext'), '-out', path('server.pem'))
    with open(path('chain.pem'), 'w') as f:
        f.write(open(path('server.pem')).read() + open(path('ca.new')).read())
    if shutil.which('keytool'):
        run('keytool', '-importcert', '-noprompt', '-alias', 'standin-ca', '-file', path('ca.new'), '-keystore', path('truststore.p12'),
            '-storetype', 'PKCS12', '-storepass', 'changeit')
    else:
        print('standin: keytool not found, no Java truststore written', file=sys.stderr)
    os.replace(path('ca.new'), path('ca.pem'))   # last: stubs/start waits for it

def probe():
    """Exit status 0 when the running stand-in answers over TLS with the current CA."""
    try:
        ctx = ssl.create_default_context(cafile=os.path.join(RUN, 'ca.pem'))
        with socket.create_connection(('127.0.0.1', 443), timeout=2) as raw, ctx.wrap_socket(raw, server_hostname='www.youtube.com') as s:
            s.sendall(b'GET /oembed?format=json&url=https://www.youtube.com/watch?v=klSourdough HTTP/1.1\r\nHost: www.youtube.com\r\nConnection: close\r\n\r\n')
            return 0 if s.recv(64).startswith(b'HTTP/1.1 200') else 1
    except (OSError, ssl.SSLError):
        return 1

def main():
    if sys.argv[1:] == ['--probe']:
        sys.exit(probe())
    make_certificate()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, 'chain.pem'), os.path.join(RUN, 'server.key'))
    ctx.set_alpn_protocols(['http/1.1'])
    https, plain = Server(('127.0.0.1', 443), Handler), Server(('127.0.0.1', 80), Handler)
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print(f'standin: serving {len(HOSTS)} host names on https://127.0.0.1:443 and http://127.0.0.1:80 (CA: {os.path.join(RUN, "ca.pem")})', flush=True)
    try:
        https.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
